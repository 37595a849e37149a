/*
 * Stand-in for the security manager's exception, as UserSessionFilter.setSessionTimeout catches it.
 */
package com.velvedex.common.security;

public class SecurityModelException extends Exception {
}
