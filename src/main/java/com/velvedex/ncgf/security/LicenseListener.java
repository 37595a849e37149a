package com.velvedex.ncgf.security;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;

/**
 * Set on a session by UserSessionFilter. When the session ends, invalidated or timed out, the
 * listener is unbound and returns the session's license.
 */
public class LicenseListener implements HttpSessionBindingListener {

    private static LicenseManager lm = new LicenseManager();
    private static Logger log = Logger.getLogger(LicenseListener.class);

    public void valueBound(HttpSessionBindingEvent event) {
    }

    public void valueUnbound(HttpSessionBindingEvent event) {
        log.debug("valueUnbound: sessionId=" + event.getSession().getId());
        lm.returnLicense(event.getSession().getId());
    }
}
