/*
 * Holds the app package's custom permission names as string constants, grouped in the nested class
 * permission.
 */
package com.solvafen.sosim;

public final class Manifest {
  public static final class permission {
    public static final String PROCESS_PUSH_MSG="com.solvafen.sosim.permission.PROCESS_PUSH_MSG";
    public static final String PUSH_PROVIDER="com.solvafen.sosim.permission.PUSH_PROVIDER";
    public static final String PUSH_WRITE_PROVIDER="com.solvafen.sosim.permission.PUSH_WRITE_PROVIDER";
  }
}
