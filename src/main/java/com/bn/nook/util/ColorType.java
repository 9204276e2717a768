/*
 * Plain int constants 0 through 4 naming color types; CommonLaunchUtils passes GREY as a
 * theme_type extra.
 */
package com.bn.nook.util;

final public class ColorType {
    public static final int GREY = 0;
    public static final int GREEN = 1;
    public static final int BLUE = 2;
    public static final int RED = 3;
    public static final int DARK_BLUE = 4;
}
