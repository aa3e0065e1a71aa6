package com.teltemex.cgphone.context;

import android.content.Context;

/**
 * Holds a static reference to a context.
 */

public final class AppContextHolder {

    private static Context appContext = null;

    /**
     * Any earlier context is replaced. The reference lives as long as the process.
     */
    public static void setContext(Context context) {
        AppContextHolder.appContext = context;
    }

}
