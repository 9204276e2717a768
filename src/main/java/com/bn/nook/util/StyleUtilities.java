package com.bn.nook.util;

import android.content.Intent;

import com.lorvoro.commonui.R;

public final class StyleUtilities {

    private StyleUtilities() { }

    /**
     * Reads the "theme_type" extra and maps it through getThemeResource(int). If the extra is
     * absent, defaultColor is mapped instead, so an out-of-range default still ends in GreyTheme.
     */
    public static int getThemeResource(Intent i, int defaultColor) {
        int color = i.getIntExtra("theme_type", defaultColor);
        return getThemeResource(color);
    }
  
    /**
     * Return the theme style for the given color type.
     *
     * @param color color type
     * @return theme style resource, GreyTheme for unknown types
    */
    public static int getThemeResource(int color) {
    	int style;
        // Types GREY to DARK_BLUE each pick one style. Any other value, negative ones included, falls to
        // GreyTheme, the same as GREY.
        switch (color) {
        case ColorType.GREY:
            style =  R.style.GreyTheme;
            break;
        case ColorType.GREEN:
            style = R.style.GreenTheme;
            break;
        case ColorType.BLUE:
            style =  R.style.BlueTheme;
            break;
        case ColorType.RED:
            style =  R.style.RedTheme;
            break;
        case ColorType.DARK_BLUE:
            style =  R.style.DarkBlueTheme;
            break;
        default:
            style =  R.style.GreyTheme;
        }
        
        return style;
    }
    /**
     * Return the color type from the intent extra theme_type.
     *
     * @param i
     * @param defaultValue
     * @return color type extra, or defaultValue if absent
     */

    public static int getColorType(Intent i, int defaultValue) {
    	// Uses the same "theme_type" key as getThemeResource(Intent, int), so both read one value
    	// from a given intent.
    	return i.getIntExtra("theme_type", defaultValue);
    }
}
