/*
 * Holds one permission name string constant declared for this application package.
 */
package com.telvator.robinhoodlegendsgooglef2p;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.telvator.robinhoodlegendsgooglef2p.permission.C2D_MESSAGE";
    }
}
