/*
 * Holds the app's custom permission names as string constants, so other code refers to them by
 * field rather than by literal.
 */
package com.bratatro.citygroup;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Each constant's value begins with the com.bratatro.citygroup package prefix.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.bratatro.citygroup.permission.C2D_MESSAGE";
    public static final String MESSAGE = "com.bratatro.citygroup.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.bratatro.citygroup.permission.MIPUSH_RECEIVE";
  }
}
