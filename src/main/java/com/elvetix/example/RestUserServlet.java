package com.elvetix.example;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * REST Web service for users. Versions 1.0 and 2.0 are registered; a request
 * without a version is served by version 1.0.
 */
public class RestUserServlet extends BaseRestServlet {
	/** File version identifier. */
	private static final long serialVersionUID = 1L;

	/**
	 * Each version is initialised with the servlet config before it is stored, so every entry in
	 * the map is ready to serve.
	 */
	@Override
	public Map<String, BaseRestVersion> getVersionMap(ServletConfig config)
			throws ServletException {
		Map<String, BaseRestVersion> versions;
		BaseRestVersion restVersion;
		
		// All implementations stay registered; the null key maps to the
		// default version.
		
		versions = new HashMap<String, BaseRestVersion>();

		restVersion = new RestUser10Version();
		restVersion.init(config);
		versions.put(restVersion.getVersion(), restVersion);
		// HashMap permits a null key. Requests with no version are served by this same 1.0
		// instance.
		versions.put(null, restVersion); 
		
		restVersion = new RestUser20Version();
		restVersion.init(config);
		versions.put(restVersion.getVersion(), restVersion);
		
		return versions;
	}
}
