package com.elvetix.example;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet used to process REST requests for "group" resources.
 *
 */
public class RestGroupServlet
    extends BaseRestServlet {
    private static final long serialVersionUID = 1;

    /**
     * Build a mapping of version strings to actual Servlet objects. All instances of this class will use version
     * 1.0, which also serves as the default when no version is given (the null key).
     *
     * @see BaseRestServlet#getVersionMap(ServletConfig)
     * @see BaseRestVersion#getVersion()
     */
    public Map<String, BaseRestVersion> getVersionMap(ServletConfig config)
        throws ServletException {
        Map<String, BaseRestVersion> versions = new HashMap<String, BaseRestVersion>();
        BaseRestVersion restVersion;

        restVersion = new RestGroup10Version();
        // The version servlet is initialized with this servlet's config, so its servlet config and
        // context are available even though the container never creates it.
        restVersion.init(config);
        versions.put(restVersion.getVersion(), restVersion);

        // HashMap accepts a null key. This entry serves requests that send neither the header nor
        // the query parameter, using the same 1.0 instance.
        versions.put(null, restVersion);

        return versions;
    }
}
