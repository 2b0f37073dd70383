/*
 * Loads each setting once into a field at construction, so getters read memory and never the
 * preferences file. Only hideRead and sortOrder have setters. They update the field and write
 * through with apply(), which commits asynchronously. Other values change only by editing the
 * preferences and calling load(). The defaults are: LIST layout, confirmation on, read items
 * shown, newest first, unread-on-star off and search mode 1.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in the app's default SharedPreferences ({@code <package>_preferences}).
 */
public class Settings {
    /**
     * These values are stored in the SortOrder preference and read by FeedRepository.orderBy,
     * where any other number sorts like SORT_NEWEST.
     */
    public static final int SORT_NEWEST = 0;
    public static final int SORT_OLDEST = 1;
    public static final int SORT_TITLE = 2;

    public final SharedPreferences preferences;
    public String defaultLayout;
    public boolean confirmEnabled;
    public boolean hideRead;
    /** Index into the string array sortarticleby_entries: SORT_NEWEST, SORT_OLDEST or SORT_TITLE. */
    public int sortOrder;
    public boolean unreadOnStar;
    /** 1: search from the toolbar's search action; 2: from the search bar under the toolbar. */
    public int searchMode;

    public Settings(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        load();
    }

    /**
     * Reads every setting again from the preferences.
     */
    public void load() {
        defaultLayout = preferences.getString("DefaultLayout", "LIST");
        confirmEnabled = preferences.getBoolean("IsConfirmEnabled", true);
        hideRead = preferences.getBoolean("IsHideRead", false);
        sortOrder = preferences.getInt("SortOrder", SORT_NEWEST);
        unreadOnStar = preferences.getBoolean("IsUnreadOnStar", false);
        searchMode = preferences.getInt("SearchMode", 1);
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
        preferences.edit().putBoolean("IsHideRead", hideRead).apply();
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        preferences.edit().putInt("SortOrder", sortOrder).apply();
    }

    public boolean isUnreadOnStar() {
        return unreadOnStar;
    }

    public int getSearchMode() {
        return searchMode;
    }
}
