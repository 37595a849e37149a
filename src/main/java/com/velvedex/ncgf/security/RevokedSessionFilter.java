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

/**
 * <p>Filter that tries to identify invalid or active sessions which
 * have been earmarked for invalidation prior to allowing the
 * target servlet to service the request.  Configure this filter in
 * the appropriate web.xml file using the following code:
 * <pre>
 * &lt;filter&gt;
 *   &lt;filter-name&gt;SessionFilter&lt;/filter-name&gt;
 *   &lt;display-name&gt;SessionFilter&lt;/display-name&gt;
 *   &lt;filter-class&gt;com.velvedex.ncgf.security.RevokedSessionFilter&lt;/filter-class&gt;
 * &lt;/filter&gt;
 *
 * &lt;filter-mapping&gt;
 *   &lt;filter-name&gt;SessionFilter&lt;/filter-name&gt;
 *   &lt;url-pattern&gt;/*&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * </pre>
 * </p>
 */
public class RevokedSessionFilter implements Filter {
    /**
     * Constructed when the class loads, which runs the license setup if nothing has done it yet.
     */
    private static LicenseManager lm = new LicenseManager();
    private static Logger log = Logger.getLogger(RevokedSessionFilter.class);
    private FilterConfig filterConfig = null;

    public void init(FilterConfig filterConfig) throws ServletException {
    	log.debug("init");
        this.filterConfig = filterConfig;
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Passing false means no session is created here. currentSession is null when the request
        // has none.
        HttpSession currentSession = httpRequest.getSession(false);
	log.debug("doFilter()");

        // Skips the list search when nothing is revoked.
        if(lm.existRevokedSession()) {
	   log.debug("revoked session exist");
           try {
               // A missing session throws NullPointerException, which is caught and ignored below.
               // A successful removal consumes the revocation, so each session is invalidated
               // once.
               if(lm.removeRevokedSession(currentSession.getId())) {
                   log.debug("Session to be invalidated" + currentSession.getId());
	           currentSession.invalidate();	
               }
           } catch (NullPointerException npe) {}
        }

        // A user principal without a session is an invalid state, so force a logout.
        if(httpRequest.getUserPrincipal() != null && currentSession == null) {
            // Reached only for a request with no session. A session invalidated just above still
            // counts as non-null here.
            StringBuffer sb = new StringBuffer("We have an invalid state!. Trying to force logout...\n");
	    sb.append("UserPrincipal: ");
            sb.append(httpRequest.getUserPrincipal().getName());
            sb.append("\n");
            sb.append("Session: ");
            sb.append(currentSession);
            sb.append("Class: ");
            sb.append(httpRequest.getUserPrincipal().getClass().getName());
            sb.append("\n");
            log.debug(sb);
            // Forwards to the logout action and does not continue the filter chain.
            filterConfig.getServletContext()
                    .getRequestDispatcher("/portal?action=JLogoutUser").forward(request, response);
            return;
        }

        // Carry on as normal down the filter chain
        chain.doFilter(request, response);
    }
}
