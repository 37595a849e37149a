/*
 * Before a request proceeds, invalidates any existing session whose recorded license feature is
 * the ncgf_invalid_license marker, using the license table shared through LicenseManager, then
 * passes every request down the chain.
 */
package com.velvedex.ncgf.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class UserIntegrationFilter implements Filter {
	/**
	 * Constructing the manager here triggers its one-time configuration if no other instance has
	 * done so yet.
	 */
	private static LicenseManager lm = new LicenseManager();
	private static Logger log = Logger.getLogger(UserIntegrationFilter.class);
	
	public void init(FilterConfig config) throws ServletException {
		
	}
	
	public void destroy() {
		
	}
	
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
		throws IOException, ServletException {
		
		log.debug("doFilter()");
		
		HttpSession sess = ((HttpServletRequest)req).getSession(false);
		
		if(sess != null) {
			if(sess.getId() != null) {
				
				GUIFLicense license = lm.getGUIFLicense(sess.getId());
				
				// The marker is compared with ==, so it matches only the same String instance.
				if((license != null) && (license.getFeature() == "ncgf_invalid_license")) {
					log.warn("invalid session detected:" + sess.getId());
					sess.invalidate();
				}
			}
		} 
		
		chain.doFilter(req, resp);
	}
}
