/*
 * Stand-in for the portal framework (org.apache.jetspeed, version 1): a role of its user store.
 */
package org.apache.jetspeed.om.security;

public class Role {

    private String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
