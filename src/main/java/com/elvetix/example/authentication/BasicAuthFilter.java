/*
 * Servlet filter that checks HTTP Basic credentials against the user service. On success it passes
 * the request down the chain, wrapped so the container's security calls report the authenticated
 * user and roles. doFilter parses the Authorization header and asks UserService to authenticate
 * the name and password. It then loads the user, turns its group names into role names and builds
 * the wrapper. An HTTP request without valid credentials gets a 401 with a Basic challenge and
 * does not reach the chain. The FilterConfig kept by init is used only to reach the servlet
 * context log, so init must have run before an authentication error is logged.
 */
package com.elvetix.example.authentication;

import com.elvetix.example.data.DataFactory;
import com.elvetix.example.data.Group;
import com.elvetix.example.data.User;
import com.elvetix.example.data.UserService;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Basic auth filter
 */
public class BasicAuthFilter implements Filter
{
  private FilterConfig filterConfig;
  
  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
    this.filterConfig = filterConfig;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    // The service is looked up in the DataFactory registry on every request; the first use of
    // DataFactory also runs its static block, which saves the fixture data.
    UserService userService = (UserService) DataFactory.getService(DataFactory.USER_SERVICE);
    boolean authenticated = false;
    // Stays null unless a Basic header containing a colon was decoded; after authentication it is
    // reused to load the user and to name the principal.
    String username = null;
    
    if (request instanceof HttpServletRequest) {
      HttpServletRequest req = (HttpServletRequest) request;
      
      // Basic Authentication data
      String authorization = req.getHeader("Authorization");
      if (authorization != null) {
        // The scheme is the text before the first space and is compared case-sensitively, so
        // "basic" is rejected; a header with no space leaves the request unauthenticated.
        int space = authorization.indexOf(' ');
        if (space >= 0) {
          String type = authorization.substring(0, space);
          if ("Basic".equals(type)) {
            String credentials = authorization.substring(space + 1);
            String decodedCredentials = new String(Base64.getDecoder().decode(credentials));
            // Only the first colon splits the pair, so a password may contain colons: "bob:a:b"
            // yields user "bob" and password "a:b". A decoded string without a colon is rejected.
            int colon = decodedCredentials.indexOf(':');
            if (colon >= 0) {
              username = decodedCredentials.substring(0, colon);
              String password = decodedCredentials.substring(colon + 1);
              try {
                authenticated = userService.authenticate(username, password);
              }
              catch (IllegalArgumentException e) {
                filterConfig.getServletContext().log("Unable to authenticate password", e);
              }
              catch (NoSuchAlgorithmException e) {
                filterConfig.getServletContext().log("Unable to authenticate password", e);
              }
            }
          }
        }
      }
    }
    
    if (authenticated) {
      User user = userService.findByUsername(username);

      // Verify if user exist - Useless test in fact
      if (user == null && response instanceof HttpServletResponse) {
        HttpServletResponse resp = (HttpServletResponse) response;
        resp.setHeader("WWW-Authenticate", "Basic realm=\"ExampleRest\"");
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authorization Required");
      }
      
      // Each group name becomes one role, which the wrapper's isUserInRole then matches exactly.
      Set<String> roles = new HashSet<String>();
      for (Group group : user.getGroups()) {
        roles.add(group.getName());
      }
      
      // The cast holds because authenticated can only become true inside the HttpServletRequest
      // branch above.
      BasicAuthHttpServletRequest req = new BasicAuthHttpServletRequest((HttpServletRequest) request, username, roles);
      chain.doFilter(req, response);
    }
    else if (response instanceof HttpServletResponse) {
      HttpServletResponse resp = (HttpServletResponse) response;
      resp.setHeader("WWW-Authenticate", "Basic realm=\"ExampleRest\"");
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authorization Required");
    }
  }

  @Override
  public void destroy()
  {
  }
  
  /**
   * Overrides only the identity methods; every other call goes to the wrapped request.
   */
  private class BasicAuthHttpServletRequest extends HttpServletRequestWrapper 
  {
    private String remoteUser;
    private Principal userPrincipal;
    private Set<String> roles;
    
    public BasicAuthHttpServletRequest(HttpServletRequest request, String remoteUser, Set<String> roles)
    {
      super(request);
      this.remoteUser = remoteUser;
      this.userPrincipal = new BasicAuthPrincipal(remoteUser);
      this.roles = roles;
    }

    @Override
    public String getAuthType()
    {
      return HttpServletRequest.BASIC_AUTH;
    }

    @Override
    public String getRemoteUser()
    {
      return remoteUser;
    }

    @Override
    public boolean isUserInRole(String role)
    {
      return roles.contains(role);
    }

    @Override
    public Principal getUserPrincipal()
    {
      return userPrincipal;
    }
  }

  /**
   * Principal whose equality depends on the name alone, so it equals any other Principal with the
   * same name, including a null name; hashCode follows the same rule.
   */
  private class BasicAuthPrincipal implements Principal, Serializable 
  {
    private static final long serialVersionUID = 1L;

    private String name;

    public BasicAuthPrincipal(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }

    public boolean equals(Object another)
    {
      if (!(another instanceof Principal)) {
        return false;
      }
      String anotherName = ((Principal) another).getName();
      boolean equals = false;
      if (name == null) {
        equals = anotherName == null;
      }
      else {
        equals = name.equals(anotherName);
      }
      return equals;
    }

    public int hashCode() {
      return name == null ? 0 : name.hashCode();
    }

    public String toString() {
      return name;
    }
  }
}
