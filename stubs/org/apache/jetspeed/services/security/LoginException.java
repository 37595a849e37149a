/*
 * Stand-in for the portal framework (org.apache.jetspeed, version 1): refused credentials.
 */
package org.apache.jetspeed.services.security;

public class LoginException extends JetspeedSecurityException {

    public LoginException(String message) {
        super(message);
    }
}
