/*
 * Models a named group of users with created and updated dates; addUser and removeUser change the
 * member list and each user's group list together so both sides agree.
 */
package com.elvetix.example.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Group
{
  private String id;
  private Date created;
  private Date updated;
  private String name;
  private String description;
  private List<User> users = new ArrayList<User>();

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public Date getCreated()
  {
    return created;
  }

  public void setCreated(Date created)
  {
    this.created = created;
  }

  public Date getUpdated()
  {
    return updated;
  }

  public void setUpdated(Date updated)
  {
    this.updated = updated;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public List<User> getUsers()
  {
    return users;
  }

  // Membership is kept on both sides: the user's groups give its roles
  public void addUser(User user)
  {
    // Since User defines no equals, contains compares by identity; this guard keeps a repeated add
    // from listing the user twice on either side.
    if (!users.contains(user)) {
      users.add(user);
      user.getGroups().add(this);
    }
  }

  public void removeUser(User user)
  {
    // List.remove does nothing when the element is absent, so removing a non-member leaves both
    // lists unchanged.
    users.remove(user);
    user.getGroups().remove(this);
  }
}
