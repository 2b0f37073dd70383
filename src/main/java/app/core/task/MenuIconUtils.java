package app.core.task;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public final class MenuIconUtils {

    /** Tints the item's icon with the colour resource; the icon is mutated so other users keep theirs. */
    public static void tintMenuItem(Context context, MenuItem item, int colorRes) {
        if (item == null || item.getIcon() == null) {
            return;
        }
        Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
