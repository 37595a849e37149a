/*
 * Runs logins through the "Security" entry of the JAAS login configuration. Each test builds a
 * LoginContext whose callback handler answers the name and password prompts, logs in, checks the
 * principals on the resulting Subject, and checks that logout clears them. One test drives
 * ServletGUIFLoginModule directly, to show that a commit that fails leaves the subject's earlier
 * principals as they were. A refusal is checked by catching LoginException.
 */
package com.velvedex.ncgf.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.jetspeed.om.security.OwnerPrincipal;
import org.apache.jetspeed.om.security.RoleNamePrincipal;
import org.apache.jetspeed.om.security.UserNamePrincipal;
import org.junit.Test;

/**
 * Both login modules through the realm's entry in conf/jaas.config. The ObjectServer user needs
 * the PostgreSQL stand-in of stubs/objectserver.sh.
 */
public class JaasLoginTest {

    /**
     * Answers the callbacks by position: the module must ask for the name first and the password
     * second, or the casts throw ClassCastException.
     */
    private static CallbackHandler handler(final String username, final String password) {
        return new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                ((NameCallback) callbacks[0]).setName(username);
                ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
            }
        };
    }

    /**
     * "Security" must name an entry in the JAAS configuration the JVM is given. A refused login
     * throws LoginException, which callers either pass on or, in assertRefused, expect.
     */
    private static LoginContext login(String username, String password) throws LoginException {
        LoginContext context = new LoginContext("Security", handler(username, password));
        context.login();
        return context;
    }

    /**
     * Passes only if login throws. fail() raises AssertionError, which is not a LoginException, so
     * it escapes the catch.
     */
    private static void assertRefused(String username, String password) {
        try {
            login(username, password);
            fail(username + " logged in with " + password);
        } catch (LoginException expected) {
        }
    }

    @Test
    public void portalUserGetsUserOwnerAndRolePrincipals() throws LoginException {
        // Principals compare by class and name, so newly built principals match the ones the
        // modules added for jane.
        LoginContext context = login("jane", "janepw");
        Set principals = context.getSubject().getPrincipals();
        assertTrue(principals.contains(new UserNamePrincipal("jane")));
        assertTrue(principals.contains(new OwnerPrincipal("owner")));
        assertTrue(principals.contains(new RoleNamePrincipal("user")));
        assertTrue(principals.contains(new RoleNamePrincipal("editor")));
        assertTrue(principals.contains(new RoleNamePrincipal("webdav_admin")));
        assertFalse(principals.contains(new RoleNamePrincipal("webdav_editor")));

        // The subject started empty, so after logout it holds nothing only if logout removed every
        // principal the login added.
        context.logout();
        assertTrue(context.getSubject().getPrincipals().isEmpty());
    }

    @Test
    public void rolesThatCannotBeReadFailTheCommitAndLeaveOtherPrincipals() throws LoginException {
        // The principal added in advance lets the last assertion tell whether commit removed or
        // added anything.
        Subject subject = new Subject();
        subject.getPrincipals().add(new UserNamePrincipal("other"));
        ServletGUIFLoginModule module = new ServletGUIFLoginModule();
        module.initialize(subject, handler("jane", "janepw"), new HashMap(), new HashMap());
        module.login();
        // The password check has already passed. Pointing catalina.home at a missing directory
        // makes the user store under its conf directory unreadable when commit looks up the roles.
        String home = System.getProperty("catalina.home");
        System.setProperty("catalina.home", home + "/missing");
        try {
            module.commit();
            fail("commit succeeded without the user's roles");
        } catch (LoginException expected) {
        } finally {
            // Restored in finally, so later tests that read the same property still find the user
            // store.
            System.setProperty("catalina.home", home);
        }
        // Only the principal added before the login remains: the failed commit added none of its
        // own.
        assertEquals(Collections.singleton(new UserNamePrincipal("other")), subject.getPrincipals());
    }

    @Test
    public void wrongPasswordOrUnknownUserIsRefused() {
        assertRefused("jane", "wrong");
        // An unknown user is refused even with a password that is valid for another user.
        assertRefused("nobody", "janepw");
    }

    @Test
    public void objectServerUserIsAcceptedByTheServerWithRolesFromTheUserStore() throws LoginException {
        LoginContext context = login("osuser", "ospass");
        Set principals = context.getSubject().getPrincipals();
        assertTrue(principals.contains(new UserNamePrincipal("osuser")));
        assertTrue(principals.contains(new RoleNamePrincipal("netcool_ro")));
        context.logout();
        // getPrincipals returns the Subject's own set rather than a copy, so the set fetched
        // before logout shows the removal.
        assertTrue(principals.isEmpty());
        // After logout, a wrong password for the same user is still refused.
        assertRefused("osuser", "wrong");
    }
}
