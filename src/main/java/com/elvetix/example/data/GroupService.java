/*
 * In-memory group store kept in a static map keyed by id, so every instance shares the same data.
 * save gives a group without an id a new id and a creation date, and stamps an update date
 * otherwise. It rejects a name already used by a different group. Lookup by name scans the values
 * in map order.
 */
package com.elvetix.example.data;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class GroupService extends BaseService 
{
  /**
   * TreeMap orders ids as strings, so findAll lists "10" before "2".
   */
  private static Map<String, Group> groups = new TreeMap<String, Group>();
    
  public Group findById(String id) 
  {
    return groups.get(id);
  }

  public Group findByName(String name) 
  {
    if (name == null) {
      return null;
    }
    for (Group group : groups.values()) {
      if (name.equals(group.getName())) {
        return group;
      }
    }
    return null;
  }
  
  public Collection<Group> findAll() 
  {
    return groups.values();
  }
  
  public void save(Group group) 
  {
    saveOrUpdateInternal(group);
  }

  public void remove(String id) 
  {    
    groups.remove(id);
  }
  
  private static void saveOrUpdateInternal(Group group)
  {
    synchronized(groups) {
      
      // Unique key constraint
      for (Group existingGroup : groups.values()) {
        // Names compare case-sensitively; a group compared with its own stored entry matches by id
        // and is skipped.
        if (existingGroup.getName().equals(group.getName()) 
            && (group.getId() == null || !group.getId().equals(existingGroup.getId()))) 
        {
          throw new IllegalArgumentException("Duplication name");
        }
      }
      
      // Save
      if (group.getId() == null) {
        group.setId(Long.toString(idSequence++));
        group.setCreated(new Date());
      }
      else {
        group.setUpdated(new Date());
      }
      groups.put(group.getId(), group);
    }
  }
}
