/*
 * Holds the permission name string used by the app's messaging code.
 */
package com.misaza.crazymonkey;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.misaza.crazymonkey.permission.C2D_MESSAGE";
    }
}
