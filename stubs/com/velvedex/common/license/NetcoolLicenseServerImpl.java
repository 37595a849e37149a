/*
 * Stand-in for the licence server client. No licence server can be had here, so this client
 * ALWAYS REFUSES: both getLicense forms throw, both counts answer 0 and returnLicense does nothing.
 * Nothing makes it grant.
 */
package com.velvedex.common.license;

import java.io.PrintWriter;

public class NetcoolLicenseServerImpl implements NetcoolLicenseServerIfc {

    private String licenseServer;

    public NetcoolLicenseServerImpl(String licenseServer, DefaultHeartBeatListener listener,
            PrintWriter log, int heartBeatInterval, int retryInterval, int retries) {
        this.licenseServer = licenseServer;
    }

    public NetcoolLicense getLicense(String feature, String version) throws Exception {
        throw refusal(feature, version);
    }

    public void getLicense(String feature, String version, int quantity) throws Exception {
        throw refusal(feature, version);
    }

    public int getTotalNumLicenses(String feature, String version) {
        return 0;
    }

    public int getNumLicensesInUse(String feature, String version) {
        return 0;
    }

    public void returnLicense(NetcoolLicense license) {
    }

    private Exception refusal(String feature, String version) {
        return new Exception("License server " + licenseServer + " refused " + feature + " " + version);
    }
}
