/*
 * Exposes one custom permission name as a string constant.
 */
package com.garvotix.superstickmanhero;

public final class Manifest {
    
    public static final class permission {

        /**
         * Value is prefixed with the package name.
         */
        public static final java.lang.String C2D_MESSAGE = "com.garvotix.superstickmanhero.permission.C2D_MESSAGE";
    }
}
