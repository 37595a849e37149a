/*
 * Stand-in for the security manager's interface, as UserSessionFilter.setSessionTimeout calls it.
 */
package com.velvedex.common.security;

public interface SecurityIfc {

    int getSessionTimeoutInMins(int domainID) throws SecurityModelException;
}
