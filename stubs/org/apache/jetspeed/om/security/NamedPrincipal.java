/*
 * Stand-in for the portal framework (org.apache.jetspeed, version 1): the common part of its
 * principals. Two principals are equal when their class and name are equal.
 */
package org.apache.jetspeed.om.security;

import java.security.Principal;

public abstract class NamedPrincipal implements Principal {

    private String name;

    protected NamedPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && name.equals(((NamedPrincipal) other).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return getClass().getName() + "[" + name + "]";
    }
}
