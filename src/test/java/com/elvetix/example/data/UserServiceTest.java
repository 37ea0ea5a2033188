/*
 * Tests UserService against the admin account the data layer already holds: password checks, and a
 * save that replaces a stored user with a copy.
 */
package com.elvetix.example.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserServiceTest
{
  @Test
  public void authenticateChecksPasswordOfKnownUser() throws Exception
  {
    UserService userService = (UserService) DataFactory.getService(DataFactory.USER_SERVICE);
    assertTrue(userService.authenticate("admin", "password"));
    assertFalse(userService.authenticate("admin", "wrong"));
    // An unknown username is rejected like a wrong password, without throwing.
    assertFalse(userService.authenticate("nobody", "password"));
  }

  @Test
  public void saveAcceptsACopyCarryingTheSameId()
  {
    UserService userService = (UserService) DataFactory.getService(DataFactory.USER_SERVICE);
    User user = new User();
    user.setUsername("copied");
    userService.save(user);
    User copy = new User();
    // new String makes an id equal to the original but a different instance, so the service must
    // match ids by value, not by identity.
    copy.setId(new String(user.getId()));
    copy.setUsername("copied");
    userService.save(copy);
    // assertSame proves the stored object is now the copy itself, not the first user.
    assertSame(copy, userService.findByUsername("copied"));
  }
}
