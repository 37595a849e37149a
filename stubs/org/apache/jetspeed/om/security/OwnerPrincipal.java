/*
 * Stand-in for the portal framework (org.apache.jetspeed, version 1): a principal by name.
 */
package org.apache.jetspeed.om.security;

public class OwnerPrincipal extends NamedPrincipal {

    public OwnerPrincipal(String name) {
        super(name);
    }
}
