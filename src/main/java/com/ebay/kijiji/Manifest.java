package com.ebay.kijiji;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Holds the permission name used for cloud-to-device messages, scoped to the application id so
   * that no other package can claim it.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.gumtree.sg.permission.C2D_MESSAGE";
  }
}
