/*
 * Static registry that creates one group service and one user service and seeds them with an
 * administrator group and user. The static block runs once, when the class is first used, so
 * callers of getService find the fixture already saved.
 */
package com.elvetix.example.data;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class DataFactory 
{
  public static final String USER_SERVICE = "userService";
  public static final String GROUP_SERVICE = "groupService";
  
  private static Map<String, Object> services = new HashMap<String, Object>();
  
  static {
    services.put(GROUP_SERVICE, new GroupService());
    services.put(USER_SERVICE, new UserService());
    
    // Load fixture
    GroupService groupService = (GroupService) getService(GROUP_SERVICE);
    UserService userService = (UserService) getService(USER_SERVICE);
    
    // Admin group
    Group group = new Group();
    group.setName("admin");
    group.setDescription("Administrator group");
    // The group is saved before the user; with no earlier saves, the group takes id "0" from the
    // shared counter and the user takes "1".
    groupService.save(group);
    
    // Admin user
    User user = new User();
    user.setUsername("admin");
    user.setGivenName("Admin");
    user.setFamilyName("User");
    group.addUser(user);
    try {
      // The password comes from the example.admin.password system property, with a built-in
      // default; a hashing failure is only printed, and the user is still saved.
      userService.setPassword(user, System.getProperty("example.admin.password", "password"));
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    userService.save(user);
  }
  
  /**
   * Returns null for an unknown name; callers cast the result to the service class they expect.
   */
  public static Object getService(String serviceName) 
  {
    return services.get(serviceName);
  }
}
