package com.velvedex.ncgf.security;

import com.velvedex.common.license.NetcoolLicense;

/**
 * One login's license as LicenseManager records it: the session it belongs to (UNASSIGNED_KEY
 * until UserSessionFilter assigns it), its feature, the user and the remote address, and the
 * license checked out from the license server, if any.
 */
public class GUIFLicense {
    private String sessionId;
    private String feature;
    private String username;
    private String remoteAddress;
    private NetcoolLicense netcoolLicense;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public NetcoolLicense getNetcoolLicense() {
        return netcoolLicense;
    }

    public void setNetcoolLicense(NetcoolLicense netcoolLicense) {
        this.netcoolLicense = netcoolLicense;
    }
}
