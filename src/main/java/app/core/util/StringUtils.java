package app.core.util;

import android.content.Context;

import androidx.core.text.HtmlCompat;

public final class StringUtils {

    /** The title text of a name: HTML entities decoded, trimmed; null gives "". */
    public static String formatText(Context context, String text) {
        if (text == null) {
            return "";
        }
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
