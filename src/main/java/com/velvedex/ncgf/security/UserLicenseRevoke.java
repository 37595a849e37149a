package com.velvedex.ncgf.security;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 ** <P>This allows the administrator to revoke a user's license
 ** from the session manager page and free up a new license if there are
 ** no licenses available at the time.</P>
 **/

public class UserLicenseRevoke extends HttpServlet {

	private static LicenseManager lm = new LicenseManager();
	private static Logger log = Logger.getLogger(UserLicenseRevoke.class);

	// override superclass method
	public void init(ServletConfig config) throws ServletException {
		log.debug("init()");

		super.init(config);
	}

	public void doGet(
		HttpServletRequest request,
		HttpServletResponse response)
		throws ServletException {
		log.debug("doGet()");

		Enumeration e = request.getParameterNames();
		String paramname = null;
		while (e.hasMoreElements()) {
			paramname = (String) e.nextElement();
			log.debug("paramname: " + paramname);
			Enumeration keys = lm.getLicenseUsers();
			String key = null;
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				log.debug("session: " + key);
				if (paramname.equals(key)) {
					// return the license and record that this session's
					// license was revoked by the admin
					//
					lm.returnLicense(key);
					lm.addRevokedSession(key);
				}
			}
		}

		try {
			response.sendRedirect(request.getHeader("referer"));
		} catch (Exception ex) {
			log.error(ex.getMessage(),ex);
		}
	}

	public void doPost(
		HttpServletRequest request,
		HttpServletResponse response)
		throws ServletException {
		doGet(request, response);
	}

}
