package app.core.util;

import android.content.Context;

public final class DimensionUtils {

    public static int dpToPixels(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
