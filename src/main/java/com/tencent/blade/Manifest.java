/*
 * Holds the name of the package's custom C2D_MESSAGE permission as a constant.
 */
package com.tencent.blade;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tencent.blade.permission.C2D_MESSAGE";
    }
}
