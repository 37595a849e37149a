/*
 * Stand-in for the portal framework's security service (org.apache.jetspeed, version 1). Its user
 * store is ${catalina.home}/conf/portal-users.properties, one line a user:
 * name=password,role,role. A user with an empty password has no portal password and cannot log in
 * here; it stands in the file for its roles (an ObjectServer user).
 */
package org.apache.jetspeed.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.jetspeed.om.security.GroupRole;
import org.apache.jetspeed.om.security.Role;
import org.apache.jetspeed.services.security.JetspeedSecurityException;
import org.apache.jetspeed.services.security.LoginException;

public class JetspeedSecurity {

    private static final String USER_STORE = "portal-users.properties";

    public static void login(String username, String password) throws LoginException {
        String[] entry;
        try {
            entry = userEntry(username);
        } catch (JetspeedSecurityException e) {
            throw new LoginException(e.getMessage());
        }
        if (entry[0].length() == 0 || !entry[0].equals(password)) {
            throw new LoginException("Invalid password for user " + username);
        }
    }

    public static Iterator getRoles(String username) throws JetspeedSecurityException {
        String[] entry = userEntry(username);
        List roles = new ArrayList();
        for (int i = 1; i < entry.length; i++) {
            roles.add(new GroupRole(new Role(entry[i].trim())));
        }
        return roles.iterator();
    }

    /**
     * The user's password followed by its roles.
     */
    private static String[] userEntry(String username) throws JetspeedSecurityException {
        File file = new File(System.getProperty("catalina.home") + File.separator + "conf", USER_STORE);
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            users.load(in);
        } catch (IOException e) {
            throw new JetspeedSecurityException("Cannot read user store " + file + ": " + e.getMessage());
        }
        String entry = username == null ? null : users.getProperty(username);
        if (entry == null) {
            throw new JetspeedSecurityException("Unknown user " + username);
        }
        return entry.split(",", -1);
    }
}
