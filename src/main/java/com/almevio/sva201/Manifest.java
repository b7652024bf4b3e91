/*
 * Holds two permission name strings as constants under a nested permission class.
 */
package com.almevio.sva201;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.pixord.sva201.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE = "com.almevio.sva201.permission.JPUSH_MESSAGE";
    }
}
