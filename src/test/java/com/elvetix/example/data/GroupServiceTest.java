/*
 * Checks that GroupService.save replaces a stored group with another object whose id string is
 * equal but not the same instance, so a lookup by name returns the new object.
 */
package com.elvetix.example.data;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GroupServiceTest
{
  @Test
  public void saveAcceptsACopyCarryingTheSameId()
  {
    GroupService groupService = (GroupService) DataFactory.getService(DataFactory.GROUP_SERVICE);
    Group group = new Group();
    group.setName("copied");
    groupService.save(group);
    Group copy = new Group();
    copy.setId(new String(group.getId()));
    copy.setName("copied");
    groupService.save(copy);
    assertSame(copy, groupService.findByName("copied"));
  }
}
