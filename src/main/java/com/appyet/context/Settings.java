package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in the app's default SharedPreferences
 * ({@code <package>_preferences}) under the KEY_* names.
 */
public class Settings {
    public static final String KEY_DEFAULT_LAYOUT = "DefaultLayout";
    public static final String KEY_CONFIRM = "IsConfirmEnabled";
    public static final String KEY_HIDE_READ = "IsHideRead";
    /**
     * Index into the string array sortarticleby_entries: SORT_NEWEST, SORT_OLDEST or SORT_TITLE.
     */
    public static final String KEY_SORT_ORDER = "SortOrder";
    public static final String KEY_UNREAD_ON_STAR = "IsUnreadOnStar";
    /**
     * 1: search from the toolbar's search action; 2: from the search bar under the toolbar.
     */
    public static final String KEY_SEARCH_MODE = "SearchMode";

    public static final int SORT_NEWEST = 0;
    public static final int SORT_OLDEST = 1;
    public static final int SORT_TITLE = 2;

    public final SharedPreferences preferences;
    public String defaultLayout;
    public boolean confirmEnabled;
    public boolean hideRead;
    public int sortOrder;
    public boolean unreadOnStar;
    public int searchMode;

    public Settings(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        load();
    }

    /**
     * Reads every setting again from the preferences.
     */
    public void load() {
        defaultLayout = preferences.getString(KEY_DEFAULT_LAYOUT, "LIST");
        confirmEnabled = preferences.getBoolean(KEY_CONFIRM, true);
        hideRead = preferences.getBoolean(KEY_HIDE_READ, false);
        sortOrder = preferences.getInt(KEY_SORT_ORDER, SORT_NEWEST);
        unreadOnStar = preferences.getBoolean(KEY_UNREAD_ON_STAR, false);
        searchMode = preferences.getInt(KEY_SEARCH_MODE, 1);
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    public boolean isConfirmEnabled() {
        return confirmEnabled;
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        preferences.edit().putBoolean(KEY_HIDE_READ, hideRead).apply();
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        preferences.edit().putInt(KEY_SORT_ORDER, sortOrder).apply();
    }

    public boolean isUnreadOnStar() {
        return unreadOnStar;
    }

    public int getSearchMode() {
        return searchMode;
    }
}
