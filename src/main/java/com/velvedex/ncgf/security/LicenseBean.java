package com.velvedex.ncgf.security;

/**
 * The licenses left on the license server, shown when a login is refused.
 */
public class LicenseBean {

    public int getNumReadOnlyLicenseLeft() {
        return getNumLicenseLeft(LicenseManager.RO_LICENSE);
    }

    public int getNumReadWriteLicenseLeft() {
        return getNumLicenseLeft(LicenseManager.RW_LICENSE);
    }

    private int getNumLicenseLeft(String feature) {
        return LicenseManager.getLicenseMgr().getTotalNumLicenses(feature, LicenseManager.FEATURE_VERSION)
                - LicenseManager.getLicenseMgr().getNumLicensesInUse(feature, LicenseManager.FEATURE_VERSION);
    }
}
