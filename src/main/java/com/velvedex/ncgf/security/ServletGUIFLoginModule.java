/*
 * Authenticates a user name and password through the Jetspeed security service as a JAAS login
 * module and, on success, places the user's identity and roles on the Subject. The container calls
 * initialize, then login, then commit or abort, and later logout; the succeeded and
 * commitSucceeded flags carry the outcome between those calls. login gathers the credentials
 * through the callback handler. commit adds a user-name principal, an owner principal and one role
 * principal per Jetspeed role, recording exactly which principals it added, and abort and logout
 * remove them again.
 */
package com.velvedex.ncgf.security;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.jetspeed.om.security.GroupRole;
import org.apache.jetspeed.om.security.OwnerPrincipal;
import org.apache.jetspeed.om.security.RoleNamePrincipal;
import org.apache.jetspeed.om.security.UserNamePrincipal;
import org.apache.jetspeed.services.JetspeedSecurity;
import org.apache.jetspeed.services.security.JetspeedSecurityException;
import org.apache.log4j.Logger;

/**
 * <p/>
 * This class authenticates users against the Jetspeed User Management Component.
 */
public class ServletGUIFLoginModule implements LoginModule {

    private Subject subject = null;
    private CallbackHandler callbackHandler;
    private Map sharedState, options;
    /**
     * Set only by a successful login; commit adds nothing while it is false.
     */
    private boolean succeeded = false;
    /**
     * Tells abort whether principals were already added and must be removed through logout.
     */
    private boolean commitSucceeded = false;
    private String username;
    private UserNamePrincipal userPrincipal;
    /** The principals that this module's commit added, which logout removes. */
    private Set committedPrincipals = new HashSet();

    private static Logger log = Logger.getLogger(ServletGUIFLoginModule.class);

    /**
     * Stores the Subject that commit fills and logout empties; it must run before the other
     * methods.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
    }

    public boolean login() throws LoginException {

        log.debug("login()");

        // Without a handler no credentials can be gathered, so the attempt throws instead of
        // returning false.
        if (callbackHandler == null)
            throw new LoginException("Error: no CallbackHandler available " +
                    "to obtain authentication information from the container");

        Callback[] callbacks = new Callback[2];

        callbacks[0] = new NameCallback("Pssst.  Gimme ya name!");
        callbacks[1] =
                new PasswordCallback("What's the password buddy?", false);

        try {
            callbackHandler.handle(callbacks);

            username = ((NameCallback) callbacks[0]).getName();
            String password = new String(((PasswordCallback) callbacks[1]).getPassword());

            // clean up before assessing results
            ((PasswordCallback) callbacks[1]).clearPassword();

            // Attempt to authenticate.
            log.debug("Attempting to authenticate against the Jetspeed security services");
            // Rejected credentials throw Jetspeed's own LoginException, which is caught below and
            // rethrown as the JAAS type, leaving succeeded false.
            JetspeedSecurity.login(username, password);

            succeeded = true;
            log.debug("User " + username + " has been authenticated.");
            return true;
        } catch (IOException ioe) {
            // I/O and unsupported-callback problems also surface as JAAS LoginExceptions, so login
            // either returns true or throws.
            throw new LoginException(ioe.toString());
        } catch (UnsupportedCallbackException uce) {
            throw new LoginException("Error: " + uce.getCallback().toString()
                    + " not available to garner authentication information "
                    + "from the user");
        } catch (org.apache.jetspeed.services.security.LoginException e) {
            log.warn("Failed login attempt against user name" + username);
            throw new LoginException(e.getMessage());
        }
    }

    public boolean commit() throws LoginException {

        log.debug("commit()");

        if (!succeeded) {
            log.debug("Login failed; exiting the commit operation");
            return false;
        } else {

            userPrincipal = new UserNamePrincipal(username);
            // Snapshot of the principals before this commit; it drives both the rollback on
            // failure and the computation of committedPrincipals.
            Set principalsBefore = new HashSet(subject.getPrincipals());
            // If an equal user principal is already on the Subject, roles are not loaded again and
            // nothing new is recorded as committed.
            if (!subject.getPrincipals().contains(userPrincipal)) {

                // Add the UserPrincipal & designate the owner role to the user
                subject.getPrincipals().add(userPrincipal);
                subject.getPrincipals().add(new OwnerPrincipal("owner"));

                try {
                    // Obtain the user's roles
                    Iterator roleObjects = JetspeedSecurity.getRoles(username);
                    while (roleObjects.hasNext()) {

                        // Set each role on the Subject, stripping the prefix from custom WebDAV roles
                        GroupRole groupRole = (GroupRole) roleObjects.next();
                        log.debug("User " + username + " is associated with role " + groupRole.getRole().getName());

                        // The webdav_admin, webdav_user and webdav_guest roles and any role not
                        // starting with webdav_ keep their names; other webdav_ roles lose the
                        // seven-character prefix, so webdav_reports becomes reports while editor
                        // stays editor.
                        if (("webdav_admin".equalsIgnoreCase(groupRole.getRole().getName()) ||
                                "webdav_user".equalsIgnoreCase(groupRole.getRole().getName()) ||
                                "webdav_guest".equalsIgnoreCase(groupRole.getRole().getName())) ||
                                !(groupRole.getRole().getName().startsWith("webdav_")) ) {
                            log.debug("Adding role in its unmodified state.");
                            subject.getPrincipals().add(new RoleNamePrincipal(groupRole.getRole().getName()));
                        } else {
                            log.debug("Stripping off webdav_ prefix to yield WebDAV custom role '" +
                                    groupRole.getRole().getName().substring(7) + "'");
                            subject.getPrincipals().add(new RoleNamePrincipal(
                                    groupRole.getRole().getName().substring(7)));
                        }
                    }
                } catch (JetspeedSecurityException jse) {
                    // A failure while reading roles takes back the principals added here and
                    // fails the commit.
                    subject.getPrincipals().retainAll(principalsBefore);

                    // Log this
                    log.error(jse.getMessage(), jse);
                    // The Subject has already been restored, so commitSucceeded stays false and
                    // abort takes its second branch.
                    throw new LoginException(jse.getMessage());

                } catch (Exception e) {
                    subject.getPrincipals().retainAll(principalsBefore);
                    // Log this
                    log.error(e.getMessage(), e);
                    // Any other failure while reading roles gets the same rollback and exception.
                    throw new LoginException(e.getMessage());
                }
            }
            // The committed set is the difference between after and before: before {A} and after
            // {A, user, owner, admin} gives {user, owner, admin}.
            committedPrincipals = new HashSet(subject.getPrincipals());
            committedPrincipals.removeAll(principalsBefore);
            // The name is no longer needed once the principal exists.
            username = null;

            commitSucceeded = true;
            return true;
        }
    }

    public boolean abort() throws LoginException {

        log.debug("abort");
        // A failed login leaves nothing to undo, so abort reports false.
        if (!succeeded) {
            return false;
        } else if (succeeded == true && commitSucceeded == false) {
            // if commit() failed instead
            succeeded = false;
            // Commit did not complete, so none of its principals remain and only the login state
            // is cleared.
            username = null;
            userPrincipal = null;
        } else {
            // if the commit succeeded,
            // need to remove the principal
            // from the Subject
            logout();
        }
        return true;
    }

    public boolean logout() throws LoginException {
        log.debug("logout");
        // Removes the user principal and the owner and role principals that commit added.
        subject.getPrincipals().remove(userPrincipal);
        // committedPrincipals holds only what commit added, so principals from other modules stay;
        // clearing it keeps a later logout from removing them again.
        subject.getPrincipals().removeAll(committedPrincipals);
        committedPrincipals.clear();

        // Resetting the flags returns the module to its state before login.
        succeeded = false;
        commitSucceeded = false;
        username = null;
        userPrincipal = null;

        return true;
    }
}
