/*
 * Reads the metadata theme on every call rather than copying it, so the result always follows
 * appContext.metadata. applySnackbarStyle paints a snackbar with the action bar colour and picks a
 * contrasting text colour against it. It uses the floating button colour for the snackbar's
 * action.
 */
package com.appyet.context;

import android.graphics.Color;
import android.widget.TextView;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

/**
 * The app's colours, as the metadata's theme gives them.
 */
public class ThemeManager {

    public ApplicationContext appContext;

    public ThemeManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public boolean isDarkTheme() {
        return getTheme().IsDarkTheme;
    }

    public MetadataTheme getTheme() {
        return appContext.metadata.MetadataTheme;
    }

    public void applySnackbarStyle(Snackbar snackbar) {
        // Color.parseColor throws IllegalArgumentException when the theme string is not a colour
        // format it accepts.
        int background = Color.parseColor(getTheme().ActionBarBgColor);
        snackbar.getView().setBackgroundColor(background);
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(ColorUtils.getContrastColor(background));
        snackbar.setActionTextColor(Color.parseColor(getTheme().FloatActionButtonBgColor));
    }
}
