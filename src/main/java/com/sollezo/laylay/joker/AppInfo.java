package com.sollezo.laylay.joker;

import android.content.Context;

/**
 * The app's title, as the manifest labels the application.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the application label, 0 when the label is not a resource.
     */
    public static int getTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string titleId names, or the application label when titleId is not a resource.
     */
    public static String getTitle(Context context, int titleId) {
        return titleId > 0 ? context.getString(titleId)
                : String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
