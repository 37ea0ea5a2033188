/*
 * Holds one user account: id, created and updated dates, username, given, additional and family
 * names, email, stored password bytes and group memberships. The group list is meant to be changed
 * through Group.addUser and Group.removeUser, which update both sides; editing it directly changes
 * only this side.
 */
package com.elvetix.example.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User
{
  private String id;
  private Date created;
  private Date updated;
  private String username;
  private String givenName;
  private String additionalName;
  private String familyName;
  private String email;
  // Salt followed by digest, as written by UserService; empty until a password is set
  private byte[] password = new byte[0];
  /**
   * Initialised here and with no setter, so getGroups never returns null.
   */
  private List<Group> groups = new ArrayList<Group>();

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

  public String getUsername()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public String getGivenName()
  {
    return givenName;
  }

  public void setGivenName(String givenName)
  {
    this.givenName = givenName;
  }

  public String getAdditionalName()
  {
    return additionalName;
  }

  public void setAdditionalName(String additionalName)
  {
    this.additionalName = additionalName;
  }

  public String getFamilyName()
  {
    return familyName;
  }

  public void setFamilyName(String familyName)
  {
    this.familyName = familyName;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String email)
  {
    this.email = email;
  }

  public byte[] getPassword()
  {
    // Returns the stored array itself, so writes into it change the user's password bytes; it has
    // length zero until setPassword is called.
    return password;
  }

  public void setPassword(byte[] password)
  {
    // The array is kept as passed, not copied.
    this.password = password;
  }

  public List<Group> getGroups()
  {
    return groups;
  }
}
