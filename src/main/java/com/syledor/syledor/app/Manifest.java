/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.syledor.syledor.app;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.syledor.syledor.app.permission.C2D_MESSAGE";
    }
}
