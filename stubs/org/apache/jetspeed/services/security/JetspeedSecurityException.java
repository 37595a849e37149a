/*
 * Stand-in for the portal framework (org.apache.jetspeed, version 1): a failure of its security
 * service.
 */
package org.apache.jetspeed.services.security;

public class JetspeedSecurityException extends Exception {

    public JetspeedSecurityException(String message) {
        super(message);
    }
}
