/*
 * Holds the app's custom permission name as a string constant.
 */
package com.teldebex.yyzdwristband;

public final class Manifest {
  public static final class permission {
    /**
     * The value is the app package name followed by the permission name.
     */
    public static final String JPUSH_MESSAGE = "com.teldebex.yyzdwristband.permission.JPUSH_MESSAGE";
  }
}
