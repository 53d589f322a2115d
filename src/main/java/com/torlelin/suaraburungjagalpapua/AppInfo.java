/*
 * Two static helpers: one gives the resource id of the application label, and the other turns a
 * string id into text.
 */
package com.torlelin.suaraburungjagalpapua;

import android.content.Context;

/**
 * The app's name, which share texts fall back to.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getDefaultNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
