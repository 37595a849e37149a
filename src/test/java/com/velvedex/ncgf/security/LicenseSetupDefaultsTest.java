/*
 * Checks LicenseManager's setup when catalina.home points to a directory that has no license
 * properties: the log must report the failed load and then the default server and user limit.
 * catalina.home and the appender are both set before the only construction in this JVM.
 */
package com.velvedex.ncgf.security;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * In a JVM of its own (surefire reuseForks=false): LicenseManager is set up once per JVM.
 */
public class LicenseSetupDefaultsTest {

    @Test
    public void missingLicensePropertiesLeavesTheDefaults() {
        // The directory does not exist, so no properties file under it can be opened.
        System.setProperty("catalina.home", new File("target/no-such-home").getAbsolutePath());
        StringWriter log = new StringWriter();
        Logger.getLogger(LicenseManager.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        new LicenseManager();
        assertTrue(log.toString(), log.toString().contains("Unable to load license properties"));
        assertTrue(log.toString().contains("license.server set to 27000@localhost"));
        assertTrue(log.toString().contains("maxusers.rw set to 0"));
    }
}
