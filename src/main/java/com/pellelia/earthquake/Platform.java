/*
 * Static checks of the running Android API level against named releases, each true on that release
 * or any later one, so code can guard calls to newer APIs.
 */
package com.pellelia.earthquake;

import android.os.Build;

public final class Platform {

    /**
     * E.g. on API 10 supportsGingerbread is true while supportsHoneycomb is false.
     */
    public static final boolean supportsFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static final boolean supportsGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static final boolean supportsHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static final boolean supportsHoneycombMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    public static final boolean supportsIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

}
