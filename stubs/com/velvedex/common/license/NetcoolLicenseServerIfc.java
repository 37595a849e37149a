/*
 * Stand-in for the licence server client's interface: only the members LicenseManager and
 * LicenseBean call. See NetcoolLicenseServerImpl, which always refuses.
 */
package com.velvedex.common.license;

public interface NetcoolLicenseServerIfc {

    NetcoolLicense getLicense(String feature, String version) throws Exception;

    void getLicense(String feature, String version, int quantity) throws Exception;

    int getTotalNumLicenses(String feature, String version);

    int getNumLicensesInUse(String feature, String version);

    void returnLicense(NetcoolLicense license);
}
