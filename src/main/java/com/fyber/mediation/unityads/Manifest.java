/*
 * Declares the C2D_MESSAGE permission name as a string constant.
 */
package com.fyber.mediation.unityads;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.veldatro.hoteltran2.permission.C2D_MESSAGE";
    }
}
