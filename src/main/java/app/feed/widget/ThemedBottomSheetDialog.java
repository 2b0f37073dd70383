/*
 * Passes the given theme resource to BottomSheetDialog unchanged; callers choose light or dark.
 */
package app.feed.widget;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A bottom sheet dialog with the light or dark sheet style.
 */
public class ThemedBottomSheetDialog extends BottomSheetDialog {

    public ThemedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
