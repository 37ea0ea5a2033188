/*
 * In-memory user store with salted, iterated SHA-1 password hashing. Users live in a static
 * TreeMap keyed by id and shared across instances. save follows the same id, date and uniqueness
 * rules as the group store, but matches usernames ignoring case. setPassword stores the salt and
 * digest in one byte array on the user. authenticate splits that array back apart, rehashes the
 * candidate password with the stored salt and compares the two digests.
 */
package com.elvetix.example.data;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class UserService extends BaseService 
{
  public static final int ITERATION_NUMBER = 1000;
  public static final int SALT_BYTES = 8;
  
  private static Map<String, User> users = new TreeMap<String, User>();
  
  public User findById(String id) 
  {
    return users.get(id);
  }
  
  public User findByUsername(String username) 
  {
    if (username == null) {
      return null;
    }
    for (User user : users.values()) {
      // Case-insensitive, matching the uniqueness check in save, so "Admin" finds the user
      // "admin".
      if (username.equalsIgnoreCase(user.getUsername())) {
        return user;
      }
    }
    return null;
  }
  
  public Collection<User> findAll() 
  {
    return users.values();
  }

  public void save(User user) 
  {
    saveOrUpdateInternal(user);
  }

  public void remove(String id) 
  {
    users.remove(id);
  }
  
  public boolean authenticate(String username, String clearPassword) 
    throws IllegalArgumentException, NoSuchAlgorithmException, 
    UnsupportedEncodingException 
  {
    byte[] salt = new byte[SALT_BYTES];
    byte[] digest;
    User user = findByUsername(username);
    if (user != null) {
      byte[] password = user.getPassword();
      // The stored value must hold at least the 8 salt bytes; from a 28-byte value, the first 8
      // are the salt and the remaining 20 the digest.
      if (password.length < salt.length) {
        throw new IllegalArgumentException("Inconsistant persistent Password");
      }
      digest = new byte[password.length - salt.length];
      System.arraycopy(password, 0, salt, 0, salt.length);
      System.arraycopy(password, salt.length, digest, 0, digest.length);
    }
    else {
      // For an unknown user a hash is still computed, but the result is false because of the user
      // null check.
      Arrays.fill(salt, (byte) 0x00);
      digest = new byte[20];
      Arrays.fill(salt, (byte) 0x00);
    }
    byte[] proposedDigest = UserService.getHash(ITERATION_NUMBER, clearPassword, salt);
    return Arrays.equals(proposedDigest, digest) && user != null;
  }
  
  public boolean setPassword(User user, String clearPassword) 
    throws NoSuchAlgorithmException, UnsupportedEncodingException 
  {
    // A null password returns false and leaves the user unchanged.
    if (clearPassword != null) {
      // A fresh random salt on each call means the same password yields different stored bytes
      // each time.
      SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
      byte[] salt = new byte[SALT_BYTES];
      random.nextBytes(salt);
      byte[] digest = UserService.getHash(ITERATION_NUMBER, clearPassword, salt);
      // Salt first, then digest: 8 + 20 SHA-1 bytes gives 28 bytes.
      byte[] password = new byte[salt.length + digest.length];
      System.arraycopy(salt, 0, password, 0, salt.length);
      System.arraycopy(digest, 0, password, salt.length, digest.length);
      user.setPassword(password);
      return true;
    }
    return false;
  }
  
  public static byte[] getHash(int iterationNb, String password, byte[] salt) 
    throws NoSuchAlgorithmException, UnsupportedEncodingException 
  {
    // The salt and the UTF-8 password bytes are hashed once, then the result is rehashed
    // iterationNb times, so 1000 means 1001 SHA-1 computations and 0 gives a single salted hash.
    MessageDigest digest = MessageDigest.getInstance("SHA-1");
    digest.reset();
    digest.update(salt);
    byte[] input = digest.digest(password.getBytes("UTF-8"));
    for (int i = 0; i < iterationNb; i++) {
      digest.reset();
      input = digest.digest(input);
    }  
    return input;
  }
  
  private static void saveOrUpdateInternal(User user)
  {
    synchronized(users) {
      
      // Unique key constraint
      for (User existingUser : users.values()) {
        if (existingUser.getUsername().equalsIgnoreCase(user.getUsername()) 
            && (user.getId() == null || !user.getId().equals(existingUser.getId()))) 
        {
          throw new IllegalArgumentException("Duplication username");
        }
      }
      
      // Save
      if (user.getId() == null) {
        // The counter is shared with GroupService, so user and group ids are drawn from one
        // sequence.
        user.setId(Long.toString(idSequence++));
        user.setCreated(new Date());
      }
      else {
        user.setUpdated(new Date());
      }
      users.put(user.getId(), user);
    }
  }
}
