/*
 * Keeps the name of the last screen reported in currentScreen and writes each report to the debug
 * log. The enum overload reports the constant's name.
 */
package com.appyet.context;

import app.core.common.types.ScreenName;
import app.core.util.Logger;

/**
 * Analytics stand-in: no analytics service is reached; it only records the screen last shown.
 */
public class Analytics {

    public String currentScreen;

    public void trackScreen(String screenName) {
        currentScreen = screenName;
        Logger.logDebug("Screen: " + screenName);
    }

    public void trackScreen(ScreenName screenName) {
        trackScreen(screenName.name());
    }
}
