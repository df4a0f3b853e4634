/*
 * Permission name strings defined by this app, each prefixed with its own package name.
 */
package com.caldevan.android_keeptrack;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.caldevan.android_keeptrack.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.caldevan.android_keeptrack.permission.MAPS_RECEIVE";
  }
}
