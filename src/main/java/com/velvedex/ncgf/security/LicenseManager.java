/*
 * Tracks which web sessions hold a read-only or read-write seat and obtains those seats from a
 * license server. All state is static, so every instance shares one server connection, one
 * session-to-license table, the revoked-session list and the seat counters; the first constructor
 * call reads the configuration and connects, and later ones skip that. Each block size chooses a
 * mode per feature: when nonzero, a block of that many licenses is checked out once at startup and
 * logins only count against it locally; when zero, each login checks out its own license from the
 * server and returnLicense gives it back. getLicense admits and records a session, returnLicense
 * releases and forgets it, and the session-keyed accessors read or re-key the recorded entries.
 */
package com.velvedex.ncgf.security;

import com.velvedex.common.license.DefaultHeartBeatListener;
import com.velvedex.common.license.NetcoolLicenseServerIfc;
import com.velvedex.common.license.NetcoolLicenseServerImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class LicenseManager {
    public static final String RO_LICENSE = "cro_netcool_ro";
    public static final String RW_LICENSE = "cro_netcool_rw";
    /**
     * Feature value for sessions that need no seat; getLicense records them without contacting the
     * server or touching the counters.
     */
    public static final String NO_LICENSE = "no license required";
    /**
     * Placeholder session key; awaitingSessionId reports whether an entry is still stored under
     * it, and setSessionId moves that entry to the real id.
     */
    public static final String UNASSIGNED_KEY = "unknown";

    public static String ROLE_ADMIN = "admin";
    public static String ROLE_RO = "netcool_ro";
    public static String ROLE_RW = "netcool_rw";
    public static String ROLE_USER = "user";

    /**
     * Version string sent with every license server call, for both features.
     */
    public static final String FEATURE_VERSION = "20040101.0";

    /**
     * Set by the first constructor call and null until then, so getLicenseMgr and every
     * server-bound path need a LicenseManager to have been constructed first.
     */
    private static NetcoolLicenseServerIfc licenseMgrIfc = null;
    private static final String DEFAULT_LICENSE_SERVER = "27000@localhost";
    private static final String LICENSE_SERVER_PROPERTY = "license.server";
    private static final String RO_LICENSE_BLOCK_PROPERTY = "maxusers.ro";
    private static final String RW_LICENSE_BLOCK_PROPERTY = "maxusers.rw";
    private static final Integer DEFAULT_LICENSE_BLOCK = new Integer(0);
    /**
     * A block size equal to this turns block licensing off for that feature.
     */
    private static final int NO_LICENSE_BLOCK = 0;
    /**
     * Maps session id to its GUIFLicense; getLicense adds entries, returnLicense removes them and
     * setSessionId re-keys them.
     */
    private static Hashtable licenseHash = new Hashtable();
    /**
     * Session ids marked for invalidation; each entry also counts against the seats getLicense
     * will grant.
     */
    private static List revokedSessions = new LinkedList();

    /**
     * Seats granted locally per feature; getLicense increments, returnLicense decrements, and in
     * block mode they are compared with the block size.
     */
    private static int roLicenseCount = 0;
    private static int rwLicenseCount = 0;
    private static int roBlockSize = 0;
    private static int rwBlockSize = 0;

    private static Logger log = Logger.getLogger(LicenseManager.class);

    public LicenseManager() {
        log.debug("init()");
        // Only the first construction configures; the static guard makes later instances share the
        // existing setup.
        if (licenseMgrIfc == null) {
	    Properties propertyFileProperties = new Properties();
            Properties mergedProperties = new Properties(System.getProperties());

            // The configuration file is looked up under the catalina.home system property.
            String language = mergedProperties.getProperty("catalina.home",null);
            String configurationFile = "/conf/license.properties";
            String fileName = language + configurationFile;
            try {
                // A missing or unreadable file is only logged, so the defaults below then apply.
                propertyFileProperties.load(new FileInputStream(fileName));
            } catch (IOException e)  {
                log.error("Unable to load license properties " + fileName + ": " + e.getMessage(), e);
            }

            // Merge the system properties, then overlay the values from the license properties file.
            mergeSystemProperties(mergedProperties);

            // File values become own entries of mergedProperties, while system properties are only
            // its defaults, so a key present in both takes the file's value.
            Enumeration names = propertyFileProperties.propertyNames();
            while (names.hasMoreElements()) {
                try {
                    String name = (String) names.nextElement();
                    mergedProperties.setProperty(name, propertyFileProperties.getProperty(name));
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }

            // Read property values from the merged data, providing default values if not set.
            String licenseServer = mergedProperties.getProperty(LICENSE_SERVER_PROPERTY, DEFAULT_LICENSE_SERVER);
            // Absent keys fall back to 0, which disables block licensing for that feature.
            String roBlockSizeS = mergedProperties.getProperty(RO_LICENSE_BLOCK_PROPERTY, DEFAULT_LICENSE_BLOCK.toString());
            String rwBlockSizeS = mergedProperties.getProperty(RW_LICENSE_BLOCK_PROPERTY, DEFAULT_LICENSE_BLOCK.toString());

            // A non-numeric value throws NumberFormatException here, and this constructor does not
            // catch it.
            roBlockSize = new Integer(roBlockSizeS).intValue();
            rwBlockSize = new Integer(rwBlockSizeS).intValue();

            log.info("nchome set to " + mergedProperties.getProperty("nchome"));
            log.info(LICENSE_SERVER_PROPERTY + " set to " + licenseServer);
            log.info(RO_LICENSE_BLOCK_PROPERTY + " set to " + roBlockSize);
            log.info(RW_LICENSE_BLOCK_PROPERTY + " set to " + rwBlockSize);

            // Every later server call goes through this single instance via getLicenseMgr.
            licenseMgrIfc = new NetcoolLicenseServerImpl(
                    licenseServer,
                    new DefaultHeartBeatListener(),
                    new PrintWriter(System.err),
                    300,
                    300,
                    12);

            try {
                // In block mode the whole block is checked out now, so getLicense later only
                // compares local counters with the block size.
                if (roBlockLicensing()) {
                    LicenseManager.getLicenseMgr().getLicense(RO_LICENSE, FEATURE_VERSION, roBlockSize);
                }
                if (rwBlockLicensing()) {
                    LicenseManager.getLicenseMgr().getLicense(RW_LICENSE, FEATURE_VERSION, rwBlockSize);
                }
            } catch (Exception e) {
                log.error("Failed to get initial block licenses. Aborting: " + e.getMessage(), e);
                // Any failure while checking out a block ends the JVM with exit status 0.
                System.exit(0);
            }
        }
    }

    public static NetcoolLicenseServerIfc getLicenseMgr() {
        return licenseMgrIfc;
    }

    public boolean getLicense(GUIFLicense license) {

        log.debug("getLicense");
        int available = 0;
        if (license == null) {
            return false;
        } else if (getGUIFLicense(license.getSessionId()) != null) {
            return true;
        }
        log.debug("new key");

        // Features are compared with ==, so a feature is recognized only when it is the same
        // String instance as the constant, such as a literal or interned string.
        if (license.getFeature() != NO_LICENSE) {
            try {
                if (license.getFeature() == RO_LICENSE && 	roBlockLicensing()) {
                    log.debug("roBlockLicensing quantity check");
                    available = getLicenseMgr().getTotalNumLicenses(license.getFeature(), FEATURE_VERSION);
                }
                if (license.getFeature() == RW_LICENSE && rwBlockLicensing()) {
                    log.debug("rwBlockLicensing quantity check");
                    available = getLicenseMgr().getTotalNumLicenses(license.getFeature(), FEATURE_VERSION);
                }
                // When either feature has block size 0, this replaces available with the server
                // total for the requested feature, whatever the two checks above set.
                if (!(rwBlockLicensing())  || !roBlockLicensing()) {
                    log.debug("notblocklicensing");
                    available = getLicenseMgr().getTotalNumLicenses(license.getFeature(), FEATURE_VERSION);
                }
                // These two extra server calls only feed the debug log.
                log.debug("inuse: " + getLicenseMgr().getNumLicensesInUse(license.getFeature(), FEATURE_VERSION));
                log.debug("total: " + getLicenseMgr().getTotalNumLicenses(license.getFeature(), FEATURE_VERSION));
            } catch (Exception e) {
                // A server failure leaves available at 0, which the check below turns into a
                // denial.
                available = 0;
                log.error(e.getMessage(), e);
            }

            log.debug("Available licenses = " + available);
            // Revoked sessions still hold seats, so they are subtracted and at least 3 must
            // remain: with 5 available and 3 revoked, 5 - 3 = 2 < 3 and the login fails.
            if ((available - revokedSessions.size()) < 3) {

                // LicenseBean is used here only to report the remaining seats in the warnings.
                LicenseBean lb = new LicenseBean();
                log.warn("There are too many revoked sessions exist (" + revokedSessions
                        .size() + ").  Failing login");
                log.warn("There are "+lb.getNumReadOnlyLicenseLeft()+" number of ro licences available.");
                log.warn("There are "+lb.getNumReadWriteLicenseLeft() +" number of rw licences available.");
		log.warn("The number of revoked session exceeds the total number of licenses available - you will not be able to login");
		log.warn("If you cannot login then please either wait for your session to timeout or contact your administrator.");
                return false;
            }

            try {
                if (license.getFeature() == RO_LICENSE) {
                    log.debug("RO license block");
                    // Block mode makes no server call, only a local quota check: with maxusers.ro
                    // 10 and ten sessions counted, roLicenseAvailable is false and the login is
                    // refused.
                    if (roBlockLicensing()) {
                        if (!roLicenseAvailable()) {
                            log.warn("ReadOnly License block quota reached.  license denied");
                            return false;
                        }
                    } else {
                        // Per-user mode stores the server license on the GUIFLicense so
                        // returnLicense can hand that same object back.
                        license.setNetcoolLicense(getLicenseMgr().getLicense(license.getFeature(), FEATURE_VERSION));
                    }
                    // The counter grows in both modes, so it reflects every RO seat granted
                    // locally.
                    roLicenseCount++;
                } else if (license.getFeature() == RW_LICENSE) {
                    log.debug("RW license block");
                    if (rwBlockLicensing()) {
                        if (!rwLicenseAvailable()) {
                            log.warn("ReadWrite License block quota reached.  license denied");
                            return false;
                        }
                    } else {
                        license.setNetcoolLicense(getLicenseMgr().getLicense(license.getFeature(), FEATURE_VERSION));
                    }
                    rwLicenseCount++;
                }
                log.debug("got license");
            } catch (Exception e) {
                // Any exception from the server refuses the login before the session is recorded.
                e.printStackTrace();
                return false;
            }
        }
        // Reached for granted RO and RW seats, for NO_LICENSE, and for any other feature that
        // passed the revoked-session check.
        licenseHash.put(license.getSessionId(), license);

        return true;
    }

    /**
     * Releases the session's seat and removes its entry; returns the removed license, or null when
     * the session is unknown.
     */
    public GUIFLicense returnLicense(String sessionId) {

        GUIFLicense existingLicense = (GUIFLicense) licenseHash.get(sessionId);

        if (existingLicense == null) {
            return null;
        } else if (existingLicense.getFeature() == NO_LICENSE) {
        } else {
            log.debug("returnlicense: decrementing license");

            // Unlike getLicense, these feature checks use equals.
            if (existingLicense.getFeature().equals(RO_LICENSE)) {
                // In block mode nothing goes back to the server because the block stays checked
                // out; only the local counter drops.
                if (!roBlockLicensing()) {
                    logRegardlessOfLevel("returning RO license");
                    getLicenseMgr().returnLicense(existingLicense.getNetcoolLicense());
                }
                roLicenseCount--;
                log.debug("returned RO license: licenseCount=" + roLicenseCount);

            } else if (existingLicense.getFeature().equals(RW_LICENSE)) {
                if (!rwBlockLicensing()) {
                    logRegardlessOfLevel("returning RW license");
                    getLicenseMgr().returnLicense(existingLicense.getNetcoolLicense());
                }
                rwLicenseCount--;
                log.debug("returned RW license: licenseCount=" + rwLicenseCount);
            }
        }

        // The entry is removed by the license's own session id, which matches the lookup key when
        // entries were stored or re-keyed through getLicense or setSessionId.
        return (GUIFLicense) licenseHash.remove(existingLicense.getSessionId());
    }

    public String getRemoteAddress(String sessionId) {
        // Throws NullPointerException when no license is stored for the session.
        return getGUIFLicense(sessionId).getRemoteAddress();
    }

    public GUIFLicense getGUIFLicense(String sessionId) {

        return (GUIFLicense) licenseHash.get(sessionId);
    }

    public Enumeration getLicenseUsers() {
        return licenseHash.keys();
    }

    public Collection getLicenseHash() {
        return licenseHash.values();
    }

    public boolean awaitingSessionId() {
        return licenseHash.containsKey(UNASSIGNED_KEY);
    }

    public boolean containsSessionId(String sessionId) {
        return licenseHash.containsKey(sessionId);
    }

    /**
     * Moves an entry from a placeholder key such as UNASSIGNED_KEY to the real session id; throws
     * NullPointerException if nothing is stored under the placeholder.
     */
    public void setSessionId(String unassignedKey, String sessionId) {

        GUIFLicense tmpLicense = (GUIFLicense) licenseHash.remove(unassignedKey);
        tmpLicense.setSessionId(sessionId);
        licenseHash.put(tmpLicense.getSessionId(), tmpLicense);
    }

    public void setRemoteAddress(String sessionId, String remoteAddress) {
        ((GUIFLicense) licenseHash.get(sessionId)).setRemoteAddress(remoteAddress);
    }

    public String getUsername(String sessionId) {
        GUIFLicense tmpLicense = (GUIFLicense) licenseHash.get(sessionId);

        if (tmpLicense == null) {
            return null;
        }

        return tmpLicense.getUsername();
    }

    public void addRevokedSession(String s) {
        log.debug("addRevokedSession: " + s);
        // Duplicates are kept, and each copy lowers the seats getLicense will grant.
        revokedSessions.add(s);
    }

    public boolean removeRevokedSession(String s) {
        try {
            log.debug("removeRevokedSession: " + s);
            // Removes one occurrence; true tells the caller the session was marked and should now
            // be invalidated.
            return revokedSessions.remove(s);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean existRevokedSession() {
        log.debug("revoked sessions count=" + revokedSessions.size());
        if (revokedSessions.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public int getROLicenseCount() {
        return roLicenseCount;
    }

    public int getRWLicenseCount() {
        return rwLicenseCount;
    }

    private boolean roBlockLicensing() {
        // Any nonzero size, including a negative one, counts as block mode.
        if (roBlockSize == NO_LICENSE_BLOCK) {
            return false;
        } else {
            return true;
        }
    }

    private boolean rwBlockLicensing() {
        if (rwBlockSize == NO_LICENSE_BLOCK) {
            return false;
        } else {
            return true;
        }

    }

    private boolean roLicenseAvailable() {
        boolean result = true;

        // Full at count >= size: a size of 10 admits ten sessions and refuses the eleventh.
        if (roLicenseCount >= roBlockSize) {
            result = false;
        }
        return result;
    }

    private boolean rwLicenseAvailable() {
        boolean result = true;

        if (rwLicenseCount >= rwBlockSize) {
            result = false;
        }
        return result;
    }

    /**
     * Emits the message at the first enabled level in the order info, debug, error, fatal,
     * otherwise warn, and prefixes the error, fatal and warn forms so they are not read as
     * problems.
     */
    private void logRegardlessOfLevel(String message) {
        if (log.isInfoEnabled()) {
            log.info(message);
        } else if (log.isDebugEnabled()) {
            log.debug(message);
        } else if (log.isEnabledFor(Level.ERROR)) {
            log.error("NOT AN ERROR (information only) - " + message);
        } else if (log.isEnabledFor(Level.FATAL)) {
            log.fatal("NOT A FATAL ERROR (information only) - " + message);
        } else {
            log.warn("NOT A WARNING (information only) - " + message);
        }
    }

    /**
     * Merges the system properties into the specified properties.  System properties are given priority.
     */
    public static void mergeSystemProperties(Properties props) {
        // build a union of the given properties and the system properties
        Properties mergedProps = new Properties();
        // Copies only the given object's own entries, because keys() skips any defaults it holds.
        Enumeration names = props.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            mergedProps.put(name, props.getProperty(name));
        }

        // System values are put second, so they win on a shared key: props a=1 with system a=2
        // leaves a=2.
        Properties systemProps = System.getProperties();
        names = systemProps.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            mergedProps.put(name, systemProps.getProperty(name));
        }
        // Replaces the JVM-wide system properties with the union, which all later
        // System.getProperty calls then see.
        System.setProperties(mergedProps);
    }



}
