package app.feed.data;

import android.app.Activity;

import com.appyet.context.ApplicationContext;
import com.zambia.news.latest.R;

public class ThemeUtils {

    /**
     * Applies the light or dark app theme that the metadata's theme asks for.
     */
    public static void setActivityTheme(Activity activity) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        activity.setTheme(appContext.themeManager.isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme);
    }
}
