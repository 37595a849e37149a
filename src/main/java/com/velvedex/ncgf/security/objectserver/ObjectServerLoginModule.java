/*
 * Authenticates a JAAS login by opening a Sybase JDBC connection to each configured ObjectServer
 * with the user's own name and password, and on commit gives the Subject user, owner and role
 * principals. The container calls initialize, then login, then commit or abort, and later logout;
 * the succeeded and commitSucceeded flags carry the outcome between these calls. login loads the
 * driver, collects the credentials through callbacks and hands them to iterateOS, which reads the
 * host and port list through getProperties and tries each server in turn. commit records exactly
 * which principals it added, so that logout or a later abort removes only those.
 */
package com.velvedex.ncgf.security.objectserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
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
 *
 * Used to authenticate users; internal implementation is specific
 * to Netcool Objectserver
 *
 * reads the ObjectServer hosts and ports from
 * conf/objectserver.properties under catalina.home
 *
 */
public class ObjectServerLoginModule implements LoginModule {

	private Subject subject;
	private CallbackHandler callbackHandler;
	private Map sharedState;
	private Map options;
	/**
	 * Set by login when some server accepts the credentials; commit, abort and logout all branch
	 * on it or reset it.
	 */
	private boolean succeeded;
	private boolean commitSucceeded;
	private static final String OBJSERV_PROPSFILE =
		"objectserver.properties";

	private static Logger log =
		Logger.getLogger(ObjectServerLoginModule.class);

	private String username;
	private String pword;

	public String getUsername() {
		return username;
	}
	private void setUsername(String username) {
		this.username = username;
	}
	public String getPword() {
		return pword;
	}
	private void setPword(String pword) {
		this.pword = pword;
	}

	/**
	 * Kept after commit so logout can remove this principal even though username has already been
	 * cleared.
	 */
	private UserNamePrincipal userPrincipal;
	// the principals that commit added, which logout removes
	private Set committedPrincipals = new HashSet();

	private String url; // URL to db

	private String driverClass = null; // Driver class name
	/**
	 * Replaced on every getProperties call by the JVM system properties, with
	 * objectserver.properties loaded on top, so lookups see both sources.
	 */
	private Properties OSList = new Properties();

	public ObjectServerLoginModule() {
		succeeded = false;
		commitSucceeded = false;
	}

	public void initialize(
		Subject sub,
		CallbackHandler cbh,
		Map ss,
		Map o) {

		subject = sub;
		callbackHandler = cbh;
		sharedState = ss;
		options = o;
	}

	public boolean login() throws LoginException {

		// Runs before the callback check so that a missing driver fails the login before any
		// credentials are requested.
		fixDriverClass();

		log.debug("login");

		// pick up callback handler and set callback list
		if (callbackHandler == null) {
			throw new LoginException(
				"Error: no CallbackHandler available to obtain"
					+ " authentication information from the container");
		}

		Callback callbacks[] = new Callback[2];
		callbacks[0] = new NameCallback("Pssst.  Gimme ya name!");
		callbacks[1] =
			new PasswordCallback("What's the password buddy?", false);
		// get callback handler and set callback list
		try {
			callbackHandler.handle(callbacks);
			username = ((NameCallback) callbacks[0]).getName();
			// The password is copied into a String before the callback's char array is cleared,
			// because iterateOS reads it later from the pword field.
			pword = new String(((PasswordCallback) callbacks[1]).getPassword());
			((PasswordCallback) callbacks[1]).clearPassword();

			log.info(
				"Attempting to authenticate against the ObjectServer security services");
			//do authentication
			succeeded = iterateOS();

		} catch (IOException e) {
			throw new LoginException(e.toString());
		} catch (UnsupportedCallbackException e) {
			throw new LoginException(
				"Error: "
					+ e.getCallback().toString()
					+ " not available to garner authentication "
					+ "information from the user");
		} catch (Exception e) {
			log.warn(
				"object server authentication failed for user "
					+ username);
			// Any other failure, including a runtime error in the callbacks or in iterateOS, is
			// reported to the container as a LoginException.
			throw new LoginException(e.getMessage());
		}
		if (!succeeded) {
			log.debug("succeeded == false");
			throw new LoginException("OSLM: OS authentication failed");
		} else {
			log.info(
				"User " + username + " has been authenticated.");
		}

		return succeeded;
	}

	public boolean commit() throws LoginException {

		if (succeeded == false) {
			log.debug("Login failed; exiting the commit operation");
			return false;
		}
		//add a principal representing the authenticated user
		// to the subject
		userPrincipal = new UserNamePrincipal(username);
		// The snapshot taken here lets a failed role lookup roll the Subject back, and lets the
		// set of principals this commit added be worked out afterwards.
		Set principalsBefore = new HashSet(subject.getPrincipals());
		// If an equal user principal is already present, no principals are added, and
		// committedPrincipals ends up empty.
		if (!subject.getPrincipals().contains(userPrincipal)) {
			log.debug("Adding principal to subject");
			subject.getPrincipals().add(userPrincipal);
			subject.getPrincipals().add(new OwnerPrincipal("owner"));
			try {
				Iterator roles =
					JetspeedSecurity.getRoles(username);


				while (roles.hasNext()) {
					GroupRole gr = (GroupRole) roles.next();

					// custom "webdav_" roles are added without their prefix
					if (! ("webdav_admin".equalsIgnoreCase(
						gr.getRole().getName())
						|| "webdav_user".equalsIgnoreCase(
							gr.getRole().getName())
							|| "webdav_guest".equalsIgnoreCase(
								gr.getRole().getName())
								|| ! gr.getRole().getName().startsWith(
									"webdav_"))) {
						// A role name that starts with "webdav_" and is not webdav_admin,
						// webdav_user or webdav_guest loses its prefix: "webdav_editor" becomes
						// "editor", while "webdav_admin" and "manager" are added unchanged.
						subject.getPrincipals().add(
							new RoleNamePrincipal(
								gr.getRole().getName().substring(
									"webdav_".length())));
					} else {
						subject.getPrincipals().add(
							new RoleNamePrincipal(gr.getRole().getName()));
					}
				}

			} catch (JetspeedSecurityException e) {
				// take back the principals added here and fail the commit
				subject.getPrincipals().retainAll(principalsBefore);
				log.error(e.getMessage(),e);
				throw new LoginException(e.getMessage());

			} catch (Exception e) {
				subject.getPrincipals().retainAll(principalsBefore);
				log.error(e.getMessage(),e);
				throw new LoginException(e.getMessage());

			}
		}
		// committedPrincipals is the current set minus the snapshot, so principals already on the
		// Subject before commit survive logout.
		committedPrincipals = new HashSet(subject.getPrincipals());
		committedPrincipals.removeAll(principalsBefore);

		// The name is cleared once it is on the Subject; getUsername returns null after a
		// successful commit.
		username = null;
		commitSucceeded = true;
		return true;
	}

	public boolean abort() throws LoginException {
		if (succeeded == false) {
			return false;
		} else if (succeeded == true && commitSucceeded == false) {
			// login succeeded but overall authentication failed
			succeeded = false;
			// Only this module's state is reset here; commit never ran successfully, so the
			// Subject holds nothing from it.
			username = null;
			userPrincipal = null;
		} else {
			// overall authentication succeeded and commit succeeded,
			// but someone else's commit failed
			logout();
		}
		return true;
	}

	public boolean logout() throws LoginException {

		subject.getPrincipals().remove(userPrincipal);
		// committedPrincipals already contains userPrincipal when commit added it, so the previous
		// line matters only for an equal principal that commit did not add.
		subject.getPrincipals().removeAll(committedPrincipals);
		committedPrincipals.clear();
		succeeded = false;
		commitSucceeded = false;
		username = null;
		userPrincipal = null;

		return true;
	}

	private boolean iterateOS() {
		log.debug("iterateOS()");
		try {
			// A failure to read the file is only logged; if nothing was loaded, the loop below
			// finds no host entries to try, and login then fails.
			getProperties();
		} catch (Exception ex) {
			log.error(ex.getMessage(),ex);
		}

		int OScount = 0;

		// The server count is the number of property names beginning with "host", counting system
		// properties too; with host0 and host1 present, indices 0 and 1 are tried.
		Enumeration OSElements = OSList.propertyNames();

		while (OSElements.hasMoreElements()) {

			String element = OSElements.nextElement().toString();
			if (element.startsWith("host"))
				OScount++;
		}

		for (int e = 0; e < OScount; e++) {
			try {
				log.debug(
					"iterateOS() u="
						+ username
						+ "  :: at "
						+ OSList.getProperty("host" + e)
						+ ":"
						+ OSList.getProperty("port" + e));

				// objectServerAuthenticate either returns true or throws, so the first server that
				// accepts the user ends the search with true.
				if (!objectServerAuthenticate(
					username,
					pword,
					OSList.getProperty("host" + e),
					OSList.getProperty("port" + e))) {
					log.debug(
						OSList.getProperty("host" + e)
							+ ":"
							+ OSList.getProperty("port" + e));
					continue;
				} else {
					log.debug(
						OSList.getProperty("host" + e)
							+ ":"
							+ OSList.getProperty("port" + e));
					return true;
				}

			} catch (SQLException sqlex) {
				log.error(
					"sqlex: Authentication against "
						+ OSList.getProperty("host" + e)
						+ ":"
						+ OSList.getProperty("port" + e)
						+ " FAILED: "
						+ sqlex.getMessage(), sqlex);
				// A SQLException from any server, such as rejected credentials, returns false at
				// once, and no later index is tried.
				return (false);
			} catch (Exception ex) {
				log.error(
					"OSLM: ex: Authentication against "
						+ OSList.getProperty("host" + e)
						+ ":"
						+ OSList.getProperty("port" + e)
						+ " FAILED: "
						+ ex.getMessage(), ex);
				return (false);
			}
		}
		// no ObjectServer authenticated the user
		return (false);
	}

	private boolean objectServerAuthenticate(
		String username,
		String password,
		String host,
		String port)
		throws SQLException {
		Connection conn;
		boolean passed = false;

		// Construct the URL from the known information
		url = "jdbc:sybase:Tds:" + host + ":" + port;

		// Authentication is judged only by whether DriverManager can open this connection; the
		// connection is closed straight away.
		conn = DriverManager.getConnection(url, username, password);
		passed = true;

		conn.close();
		conn = null;

		log.debug("OBJECTSERVER AUTHENTICATION FOR " + username + " PASSED");

		return (passed);
	}

	private void fixDriverClass() throws LoginException {
		try {

			// Raw Sybase JDBC driver
			driverClass = "com.sybase.jdbc2.jdbc.SybDriver";
			// Loading the class is what registers the Sybase driver with DriverManager for the
			// getConnection call in objectServerAuthenticate.
			Class.forName(driverClass);

		} catch (ClassNotFoundException e) {
			log.error(e.getMessage(), e);
			throw new LoginException(
				"Database driver class not found: " + driverClass);
		}

	}

	private void getProperties() throws LoginException {

		try {
			OSList = System.getProperties();
			String dirSep =
				OSList.getProperty("file.separator");

			log.debug(
				System.getProperty("catalina.home", null)
					+ dirSep
					+ "conf"
					+ dirSep
					+ OBJSERV_PROPSFILE);

			// The file is looked up as catalina.home, then conf, then objectserver.properties,
			// joined with the platform file separator, and try-with-resources closes the stream
			// even when load fails.
			try (FileInputStream in =
				new FileInputStream(
					System.getProperty("catalina.home", null)
						+ dirSep
						+ "conf"
						+ dirSep
						+ OBJSERV_PROPSFILE)) {
				OSList.load(in);
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new LoginException(
				"Could not successfully open object server file:  "
					+ e.getMessage());

		}

	}

}
