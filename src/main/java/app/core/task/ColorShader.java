package app.core.task;

import android.graphics.Color;

public final class ColorShader {

    /** Moves each colour channel the given fraction (0..1) toward black; alpha is kept. */
    public static int darken(int color, double fraction) {
        double factor = 1.0 - Math.max(0.0, Math.min(1.0, fraction));
        return Color.argb(Color.alpha(color),
                (int) Math.round(Color.red(color) * factor),
                (int) Math.round(Color.green(color) * factor),
                (int) Math.round(Color.blue(color) * factor));
    }
}
