package app.core.util;

import android.graphics.Color;

public final class ColorUtils {

    /** The readable text colour on the colour given as "#RRGGBB": WHITE or BLACK. */
    public static int parseContrastColor(String hex) {
        return getContrastColor(Color.parseColor(hex));
    }

    /** WHITE on dark colours, BLACK on light ones (perceived luminance, 0..255, split at 128). */
    public static int getContrastColor(int color) {
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return luminance >= 128 ? Color.BLACK : Color.WHITE;
    }
}
