/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.lantara.clients.hfw;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lantara.clients.hfw.permission.C2D_MESSAGE";
    }
}
