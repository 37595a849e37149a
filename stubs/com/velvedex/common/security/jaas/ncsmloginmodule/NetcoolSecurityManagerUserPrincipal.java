/*
 * Stand-in for the security manager's user principal, as UserSessionFilter.setSessionTimeout
 * calls it.
 */
package com.velvedex.common.security.jaas.ncsmloginmodule;

import com.velvedex.common.security.SecurityIfc;

import java.security.Principal;

public interface NetcoolSecurityManagerUserPrincipal extends Principal {

    int getDomainID();

    SecurityIfc getSecurityMgr();
}
