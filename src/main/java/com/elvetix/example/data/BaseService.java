/*
 * Base for the data services, holding one id counter they all share.
 */
package com.elvetix.example.data;

public abstract class BaseService
{
  protected static int idSequence = 0;
}
