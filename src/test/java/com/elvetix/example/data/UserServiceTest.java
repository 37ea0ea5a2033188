package com.elvetix.example.data;

import static org.junit.Assert.assertFalse;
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
    assertFalse(userService.authenticate("nobody", "password"));
  }
}
