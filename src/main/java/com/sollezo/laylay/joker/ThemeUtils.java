/*
 * Resolves theme attributes into colours and resource ids, against either a context's own theme or
 * a ContextThemeWrapper built by obtainTheme. The wrapper lets an overlay such as a toolbar theme
 * take effect. The toolbar helpers pass that wrapped context to the private resolveColor, which
 * accepts both inline colour values and references to colour resources.
 */
package com.sollezo.laylay.joker;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources read from the current theme or from a theme overlay such as the toolbar
 * theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute names (a colour or a colour state list), or 0 when the theme
     * does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /**
     * The resource id a theme attribute names, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed, so resourceId names the final
        // resource. An attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the given theme overlay applied on top.
     */
    public static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The text colour of a toolbar drawn in that theme.
     */
    public static int getTitleTextColor(Context theme) {
        return resolveColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The tint of inactive controls in that theme (its secondary text colour, dimmer than the
     * title), or fallbackColor when it sets none.
     */
    public static int getControlColor(Context theme, int fallbackColor) {
        return resolveColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int resolveColor(Context context, int attr, int fallbackColor) {
        TypedValue value = new TypedValue();
        // An attribute the theme does not define returns the fallback: 0 for the public overload,
        // or the caller's value for getControlColor.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallbackColor;
        }
        // Inline colour types, from #argb8 through #rgb4 forms, carry the packed ARGB value
        // directly in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute points at a colour or colour state list resource, and
        // ContextCompat resolves it to a single colour. With no resource id, the fallback is
        // returned.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : fallbackColor;
    }
}
