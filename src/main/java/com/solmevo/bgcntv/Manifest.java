/*
 * Exposes the app's declared permission name as a compile-time string constant.
 */
package com.solmevo.bgcntv;

public final class Manifest { 
    public static final class permission {
        /**
         * The value is the package name followed by the permission suffix.
         */
        public static final String C2D_MESSAGE="com.solmevo.bgcntv.permission.C2D_MESSAGE";
    }
}
