/*
 * Stand-in for the portal framework (org.apache.jetspeed, version 1): a role a user holds.
 */
package org.apache.jetspeed.om.security;

public class GroupRole {

    private Role role;

    public GroupRole(Role role) {
        this.role = role;
    }

    public Role getRole() {
        return role;
    }
}
