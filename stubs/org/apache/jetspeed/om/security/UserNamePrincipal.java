/*
 * Stand-in for the portal framework (org.apache.jetspeed, version 1): a principal by name.
 */
package org.apache.jetspeed.om.security;

public class UserNamePrincipal extends NamedPrincipal {

    public UserNamePrincipal(String name) {
        super(name);
    }
}
