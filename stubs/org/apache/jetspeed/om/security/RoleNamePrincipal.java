/*
 * Stand-in for the portal framework (org.apache.jetspeed, version 1): a principal by name.
 */
package org.apache.jetspeed.om.security;

public class RoleNamePrincipal extends NamedPrincipal {

    public RoleNamePrincipal(String name) {
        super(name);
    }
}
