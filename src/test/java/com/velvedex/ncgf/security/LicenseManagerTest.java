/*
 * Tests one LicenseManager shared by every test. It is built once, after a log4j appender is
 * attached, so its setup messages can be checked. Logins enter as GUIFLicense records under
 * UNASSIGNED_KEY and are moved to a session with setSessionId. After each test, every recorded
 * license is returned, so each test starts from an empty table. The license server client used
 * here refuses every read-only and read-write request.
 */
package com.velvedex.ncgf.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class LicenseManagerTest {

    private static StringWriter setupLog = new StringWriter();
    private static LicenseManager lm;

    @BeforeClass
    public static void setUp() {
        // conf/license.properties names another server: the file beats the system property.
        System.setProperty("license.server", "27000@elsewhere");
        // The appender must be attached before the constructor runs, or the setup lines never
        // reach setupLog.
        Logger.getLogger(LicenseManager.class).addAppender(new WriterAppender(new SimpleLayout(), setupLog));
        lm = new LicenseManager();
    }

    @After
    public void returnAll() {
        // Returns each key getLicenseUsers lists, including one still under UNASSIGNED_KEY, so one
        // test's records cannot leak into the next.
        for (Enumeration users = lm.getLicenseUsers(); users.hasMoreElements();) {
            lm.returnLicense((String) users.nextElement());
        }
    }

    static GUIFLicense login(String username, String feature) {
        GUIFLicense license = new GUIFLicense();
        license.setUsername(username);
        license.setFeature(feature);
        // UNASSIGNED_KEY marks a login that has no session yet, the state every license starts in
        // here.
        license.setSessionId(LicenseManager.UNASSIGNED_KEY);
        return license;
    }

    @Test
    public void setupReadsLicensePropertiesOverSystemProperties() {
        // Expects the value from conf/license.properties (27001@localhost), not the system
        // property's 27000@elsewhere.
        assertTrue(setupLog.toString(), setupLog.toString().contains("license.server set to 27001@localhost"));
        assertTrue(setupLog.toString().contains("maxusers.ro set to 0"));
    }

    @Test
    public void noLicenseLoginIsRecordedOnceUnderItsKey() {
        GUIFLicense first = login("bob", LicenseManager.NO_LICENSE);
        assertTrue(lm.getLicense(first));
        assertTrue(lm.awaitingSessionId());
        // A second NO_LICENSE login while one already awaits a session is accepted but does not
        // replace it. The first record stays under UNASSIGNED_KEY, and the table holds one entry.
        assertTrue(lm.getLicense(login("jane", LicenseManager.NO_LICENSE)));
        assertSame(first, lm.getGUIFLicense(LicenseManager.UNASSIGNED_KEY));
        assertEquals(1, lm.getLicenseHash().size());
        // NO_LICENSE logins count toward neither the read-only nor the read-write total.
        assertEquals(0, lm.getROLicenseCount() + lm.getRWLicenseCount());
    }

    @Test
    public void readOnlyAndReadWriteLoginsAreRefusedByTheLicenseServer() {
        assertFalse(lm.getLicense(login("bob", LicenseManager.RO_LICENSE)));
        assertFalse(lm.getLicense(login("rita", LicenseManager.RW_LICENSE)));
        // A null login is refused with false, not with an exception.
        assertFalse(lm.getLicense(null));
        assertFalse(lm.awaitingSessionId());
        assertEquals(0, lm.getROLicenseCount());
        assertEquals(0, lm.getRWLicenseCount());
        LicenseBean left = new LicenseBean();
        // Both the total and the in-use count answer 0 here, so each "left" value is 0 - 0 = 0.
        assertEquals(0, left.getNumReadOnlyLicenseLeft() + left.getNumReadWriteLicenseLeft());
    }

    @Test
    public void setSessionIdMovesTheLicenseToItsSession() {
        lm.getLicense(login("jane", LicenseManager.NO_LICENSE));
        // Moves the record from UNASSIGNED_KEY to "S1", after which no login awaits a session and
        // the old key finds nothing.
        lm.setSessionId(LicenseManager.UNASSIGNED_KEY, "S1");
        lm.setRemoteAddress("S1", "10.1.2.3");
        assertFalse(lm.awaitingSessionId());
        assertTrue(lm.containsSessionId("S1"));
        assertEquals("jane", lm.getUsername("S1"));
        assertEquals("10.1.2.3", lm.getRemoteAddress("S1"));
        assertNull(lm.getUsername(LicenseManager.UNASSIGNED_KEY));
    }

    @Test
    public void returnLicenseRemovesOnlyAKnownSession() {
        // An unknown session returns null rather than throwing.
        assertNull(lm.returnLicense("nobody"));
        GUIFLicense license = login("bob", LicenseManager.NO_LICENSE);
        lm.getLicense(license);
        lm.setSessionId(LicenseManager.UNASSIGNED_KEY, "S2");
        assertSame(license, lm.returnLicense("S2"));
        assertFalse(lm.containsSessionId("S2"));
    }

    @Test
    public void revokedSessionsKeepDuplicatesAndAreRemovedOnceEach() {
        assertFalse(lm.existRevokedSession());
        // Duplicates are kept: two adds of "S3" need two removes. The third remove returns false
        // because none is left.
        lm.addRevokedSession("S3");
        lm.addRevokedSession("S3");
        assertTrue(lm.removeRevokedSession("S3"));
        assertTrue(lm.existRevokedSession());
        assertTrue(lm.removeRevokedSession("S3"));
        assertFalse(lm.existRevokedSession());
        assertFalse(lm.removeRevokedSession("S3"));
    }
}
