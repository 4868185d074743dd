/*
 * Exposes one switch whose value is fixed at false.
 */
package com.talvador.thread;

public final class FeatureFlags {
    private static final boolean ENABLED = false;

    public static boolean isEnabled() {
        return ENABLED;
    }
}
