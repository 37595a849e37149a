package com.velvedex.ncgf.security;

import com.velvedex.common.security.SecurityIfc;
import com.velvedex.common.security.SecurityModelException;
import com.velvedex.common.security.jaas.ncsmloginmodule.NetcoolSecurityManagerUserPrincipal;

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

/**
 ** <P>Checks every request against the LicenseManager. If
 ** LicenseManager.getUsername() returns null, a duplicate session is
 ** assumed and the request is forwarded to /logininprogress.html.
 ** Otherwise the session gets its login name and license listener
 ** attributes, and a session id still awaited by the LicenseManager
 ** is assigned.</P>
 **/
public class UserSessionFilter implements Filter {

	public static LicenseManager lm = new LicenseManager();
	private FilterConfig filterConfig = null;

	private static Logger log = Logger.getLogger(UserSessionFilter.class);

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	public void destroy() {
	}

	public void doFilter(
		ServletRequest req,
		ServletResponse resp,
		FilterChain chain)
		throws ServletException, IOException {

		HttpServletRequest request = (HttpServletRequest) req;

		// see if there is an existing non-expired session, do not create one.
		//
		HttpSession hs = request.getSession(false);

		String username = lm.getUsername(LicenseManager.UNASSIGNED_KEY);
		String ip = request.getRemoteAddr();

		if (username == null) {
			log.debug("duplicate session detected");

			filterConfig
				.getServletContext()
				.getRequestDispatcher("/logininprogress.html")
				.forward(req, resp);

			return;
		}

		if (hs.getAttribute("login.name") == null) {
			log.debug("setting login.name " + lm.getUsername(LicenseManager.UNASSIGNED_KEY));

			hs.setAttribute("login.name", lm.getUsername(LicenseManager.UNASSIGNED_KEY));
		}

		if (hs.getAttribute("license.listener") == null) {
			log.debug("adding listener");
			hs.setAttribute(
				"license.listener",
				new LicenseListener());
		}

		log.debug("doFilter: sessionId=" + hs.getId());

		if (lm.awaitingSessionId()) {
			log.debug("found unassigned key");
			lm.setSessionId(LicenseManager.UNASSIGNED_KEY, hs.getId());
			lm.setRemoteAddress(hs.getId(), ip);
		}

		chain.doFilter(req, resp);

	}

	// get the domainID from the principal and use that and the
	// securityMgr obj to set the session timeout
	//
	private void setSessionTimeout(HttpServletRequest req) {
		HttpSession hs = req.getSession();
		if (req.getUserPrincipal() != null) {
			log.debug("userPrincipal is not null");
			if (req.getUserPrincipal()
				instanceof NetcoolSecurityManagerUserPrincipal) {
				log.debug("principal is NCSM principal");
				NetcoolSecurityManagerUserPrincipal p =
					(
						NetcoolSecurityManagerUserPrincipal) (req
							.getUserPrincipal());
				int domainID = p.getDomainID();
				log.debug("domainId is: " + domainID);

				// now we'll need to use the security manager to get the
				// timeout value
				//
				SecurityIfc si = p.getSecurityMgr();
				if (si != null) {
					// got it... now set the session timeout.
					// a timeout of 0 minutes means the session never expires.
					//
					try {
						int seconds =
							(si.getSessionTimeoutInMins(domainID) * 60);

						if (seconds == 0) {
							seconds = -1;
						}

						hs.setMaxInactiveInterval(seconds);

						log.debug(
							"just set session timeout to: "
								+ seconds
								+ " secs");
					} catch (SecurityModelException sme) {
						log.error(
							"could not set session timeout: "
								+ sme.getMessage(),sme);
					}
				} else {
					log.error(
						"cannot set session timeout because securityMgr obj is null");
				}
			}
		}
	}

}
