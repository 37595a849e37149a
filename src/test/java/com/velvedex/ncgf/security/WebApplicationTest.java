/*
 * Starts the web application once in an embedded Tomcat and talks to it over HTTP through Browser,
 * which keeps the JSESSIONID cookie by hand and never follows redirects, so tests see status codes
 * and Location headers as sent. The test's own LicenseManager is read to see what the
 * application's filters recorded, and Tomcat's session manager is used to read session attributes
 * and to expire sessions. One test runs RevokedSessionFilter outside the container, with dynamic
 * proxies standing in for the servlet objects.
 */
package com.velvedex.ncgf.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.jetspeed.om.security.UserNamePrincipal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application in an embedded Tomcat 7 with its own web.xml and context.xml (the JAAS
 * realm), logging in through the FORM login as a browser does. Where a licence must await a
 * session, the test makes the portal login handling's call itself.
 */
public class WebApplicationTest {

    private static Tomcat tomcat;
    private static Context context;
    private static String base;
    private static LicenseManager lm = new LicenseManager();

    @BeforeClass
    public static void startTomcat() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat-test").getAbsolutePath());
        // Port 0 asks for any free port; the port actually bound is read from the connector after
        // start.
        tomcat.setPort(0);
        context = tomcat.addWebapp("/security", new File("src/main/webapp").getAbsolutePath());
        ((StandardContext) context).setConfigFile(new File("src/main/webapp/META-INF/context.xml").toURI().toURL());
        tomcat.start();
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/security";
    }

    @AfterClass
    public static void stopTomcat() throws Exception {
        tomcat.stop();
    }

    /** One browser: its session cookie and the last page it got. */
    private static class Browser {
        /**
         * Null until the server sets a JSESSIONID cookie; once set, it is sent with every later
         * request.
         */
        String sessionId;
        int status;
        String location;
        String page;

        Browser get(String path, String referer) throws IOException {
            return send(path, referer, null);
        }

        Browser logIn(String username, String password) throws IOException {
            get("/", null);
            return send("/j_security_check", null, "j_username=" + username + "&j_password=" + password);
        }

        private Browser send(String path, String referer, String form) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            // Redirects are left unfollowed so tests can assert the 302 and its Location.
            connection.setInstanceFollowRedirects(false);
            if (sessionId != null) {
                connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
            }
            if (referer != null) {
                connection.setRequestProperty("Referer", referer);
            }
            if (form != null) {
                // setDoOutput makes the request a POST. The form is not URL-encoded, so usernames
                // and passwords must not contain & or =.
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.getBytes("UTF-8"));
            }
            status = connection.getResponseCode();
            location = connection.getHeaderField("Location");
            String cookie = connection.getHeaderField("Set-Cookie");
            // Keeps only the cookie value: "JSESSIONID=ABC; Path=/security" gives "ABC".
            if (cookie != null && cookie.startsWith("JSESSIONID=")) {
                sessionId = cookie.substring("JSESSIONID=".length(), cookie.indexOf(';'));
            }
            // For statuses of 400 and above, getInputStream throws, so the body is read from the
            // error stream.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            Scanner scanner = new Scanner(in, "UTF-8");
            // The \A delimiter makes the whole body one token; an empty body gives "".
            page = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            return this;
        }
    }

    /** The portal's login handling records a licence, then the user lands on the start page. */
    private static Browser landWithLicence(String username, String password) throws IOException {
        // Records a NO_LICENSE license under UNASSIGNED_KEY, as the portal's login handling would,
        // so that the start page reached after login has one to give to the new session.
        GUIFLicense license = new GUIFLicense();
        license.setUsername(username);
        license.setFeature(LicenseManager.NO_LICENSE);
        license.setSessionId(LicenseManager.UNASSIGNED_KEY);
        assertTrue(lm.getLicense(license));
        Browser browser = new Browser().logIn(username, password);
        // The successful FORM login answers with a 302 back to the page requested before it.
        assertEquals(302, browser.status);
        return browser.get("/", null);
    }

    private static Session session(String id) throws IOException {
        // Returns null once the session has been invalidated or expired.
        return context.getManager().findSession(id);
    }

    @Test
    public void startPageGivesTheAwaitingLicenceToTheSession() throws IOException {
        Browser jane = landWithLicence("jane", "janepw");
        assertTrue(jane.page, jane.page.contains("You are logged in"));
        assertTrue(lm.containsSessionId(jane.sessionId));
        assertEquals("127.0.0.1", lm.getRemoteAddress(jane.sessionId));
        assertEquals("jane", session(jane.sessionId).getSession().getAttribute("login.name"));

        jane.get("/", null);
        // A second visit to / in the same session gets a different page.
        assertTrue(jane.page, jane.page.contains("Login in progress"));
    }

    @Test
    public void endedSessionReturnsItsLicence() throws IOException {
        Browser bob = landWithLicence("bob", "bobpw");
        assertTrue(lm.containsSessionId(bob.sessionId));
        // Expiring the session unbinds its attributes, and LicenseListener.valueUnbound returns
        // the license for that session ID.
        session(bob.sessionId).expire();
        assertFalse(lm.containsSessionId(bob.sessionId));
    }

    @Test
    public void adminRevokesASessionWhichIsInvalidatedOnItsNextRequest() throws IOException {
        Browser jane = landWithLicence("jane", "janepw");
        // A user who is not the administrator gets 403 from /revoke, and nothing is revoked.
        assertEquals(403, jane.get("/revoke?" + jane.sessionId, null).status);

        Browser admin = new Browser().logIn("admin", "adminpw");
        // The Referer is set because the assertions expect /revoke to redirect back to it.
        admin.get("/revoke?" + jane.sessionId, base + "/sessions");
        assertEquals(302, admin.status);
        assertEquals(base + "/sessions", admin.location);
        assertFalse(lm.containsSessionId(jane.sessionId));
        assertTrue(lm.existRevokedSession());

        // The revoked session is invalidated on its next request, which also takes it off the
        // revoked list.
        jane.get("/logininprogress.html", null);
        assertNull(session(jane.sessionId));
        assertFalse(lm.existRevokedSession());
    }

    @Test
    public void sessionWithAnInvalidLicenceIsInvalidated() throws IOException {
        Browser rita = landWithLicence("rita", "ritapw");
        // getGUIFLicense returns the recorded object itself, so changing its feature in place is
        // enough to make the next request fail the license check.
        lm.getGUIFLicense(rita.sessionId).setFeature("ncgf_invalid_license");
        rita.get("/logininprogress.html", null);
        assertNull(session(rita.sessionId));
    }

    @Test
    public void userWithoutASessionIsForwardedToThePortalLogout() throws Exception {
        final String[] forwardedTo = new String[1];
        // One handler serves every proxy. The request's user is jane, getServletContext and
        // getRequestDispatcher return further proxies, and the dispatcher path is recorded. Any
        // other call returns null, so the request reports no session.
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getUserPrincipal")) {
                    return new UserNamePrincipal("jane");
                } else if (method.getName().equals("getServletContext")) {
                    return proxy(ServletContext.class, this);
                } else if (method.getName().equals("getRequestDispatcher")) {
                    forwardedTo[0] = (String) args[0];
                    return proxy(RequestDispatcher.class, this);
                }
                return null;
            }
        };
        RevokedSessionFilter filter = new RevokedSessionFilter();
        filter.init(proxy(FilterConfig.class, handler));
        // The chain throws if it is reached, so the test passes only if the filter forwarded
        // instead of continuing.
        filter.doFilter(proxy(HttpServletRequest.class, handler), proxy(ServletResponse.class, handler), new FilterChain() {
            public void doFilter(ServletRequest request, ServletResponse response) {
                throw new AssertionError("the chain went on");
            }
        });
        assertEquals("/portal?action=JLogoutUser", forwardedTo[0]);
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The proxy implements just the one interface and is created in that interface's class
        // loader.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, handler));
    }
}
