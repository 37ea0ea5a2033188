package com.elvetix.example;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the base class (or to use OO-speak, SuperClass) that all of the REST server objects extend. It employs the
 * standard GData versioning mechanism to provide bean access to any GData clients.
 *
 */
public abstract class BaseRestServlet
    extends HttpServlet {
    private static final long serialVersionUID = 1;

    /**
     * The GData versioning parameter that an HTTP client must supply via as a custom message header.
     */
    public static final String VERSION_HEADER = "GData-Version";

    /**
     * The GData versioning parameter that an HTTP client must supply via as a query parameter.
     */
    public static final String VERSION_QUERY_PARAMETER = "v";

    private static final String ENCODE_UTF_8 = "UTF-8";

    private Map<String, BaseRestVersion> versions;

    /**
     * Initialize the Servlet during app server startup by building a String-keyed Map of all the supported versions.
     *
     * @see #getVersionMap(ServletConfig)
     */
    public void init(ServletConfig config)
        throws ServletException {
        // super.init must run first so the container's config is stored before subclasses build
        // their version map from it.
        super.init(config);

        versions = getVersionMap(config);
    }

    /**
     * Build a String-keyed Map of all the supported versions.
     *
     * @see #init(ServletConfig)
     */
    public abstract Map<String, BaseRestVersion> getVersionMap(ServletConfig config)
        throws ServletException;

    /**
     * Root Servlet handler that invokes the service method of the actual "version" Servlet.
     */
    protected void service(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, InvalidObjectException {
        // The header wins; the query parameter is read only when no header is sent. With neither,
        // the lookup key is null, so a subclass map needs a null entry to serve unversioned
        // requests.
        String version = req.getHeader(VERSION_HEADER);

        if (version == null) {
            version = req.getParameter(VERSION_QUERY_PARAMETER);
        }

        BaseRestVersion restVersion = versions.get(version);

        if (restVersion != null) {
            try {
                // Dispatches by HTTP method to the version's doGet, doPost, doPut or doDelete.
                restVersion.service(req, resp);
            } catch (IOException e) {
                // IOException is wrapped because this override declares only ServletException and
                // InvalidObjectException.
                throw new ServletException("Exception invoking REST request", e);
            }
        } else {
            try {
                // The requested version is URL-encoded before it is echoed back in the error text.
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported version: " + URLEncoder.encode(version,
                    ENCODE_UTF_8) + ".");
            } catch (IOException e) {
                throw new ServletException("Exception handling unsupport version", e);
            }
        }
    }
}
