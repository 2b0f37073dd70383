/*
 * Sets up the app's single activity and switches its content. onCreate builds the toolbar, drawer
 * and hidden bottom sheet, shows a feed list (or a preview for a VIEW intent) and starts the first
 * sync. Drawer rows are NavEntry objects whose actions call showFragment, openModule or
 * openForumList, and each of these replaces the one content frame. Fragments call back through the
 * listener methods and through public helpers to set the toolbar's title and button, hide or show
 * it, and record which fragment and search are active. The toolbar's navigation button opens the
 * drawer unless a fragment installs a GobackToolbarListener.
 */
package com.appyet.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zambia.news.latest.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.types.DisplayMode;
import app.core.model.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.Logger;
import app.feed.context.enums.DisplayType;
import app.feed.data.ThemeUtils;
import app.feed.ui.FeedArticleListFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumTopicFragment;
import app.forum.browse.ForumTopicRootFragment;
import app.listener.GobackToolbarListener;

/**
 * The one screen: a toolbar that hides on scroll, a drawer of modules and the content frame that
 * the feed and forum fragments fill.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.OnArticleOpenListener,
        ForumTopicFragment.OnForumSelectedListener, ForumBrowseFragment.OnForumSelectedListener {

    public ApplicationContext appContext;
    public Toolbar toolbar;
    public AppBarLayout appBarLayout;
    public DrawerLayout drawerLayout;
    public ListView navList;
    /**
     * Set by fragments through registerFragment and setActiveFragment; only the activity's own
     * helpers read these two fields.
     */
    public Fragment activeFragment;
    public boolean activeSearch;
    /**
     * Changes when hideToolbar or showToolbar is called, before the animation runs, so readers see
     * the target state at once.
     */
    public boolean toolbarVisible = true;

    /**
     * One drawer row: its label and what it opens.
     */
    public class NavEntry {
        public String label;
        public Runnable action;

        public NavEntry(String label, Runnable action) {
            this.label = label;
            this.action = action;
        }

        /**
         * ArrayAdapter shows each entry's toString in simple_list_item_1, so this is the drawer
         * row's text.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext = (ApplicationContext) getApplicationContext();
        // The theme is applied before super.onCreate and setContentView, so the inflated views
        // pick it up.
        ThemeUtils.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        drawerLayout = findViewById(R.id.drawer_layout);
        navList = findViewById(R.id.nav_list);
        // Only the start of an opening triggers a rebuild. STATE_IDLE is skipped, and so is a
        // drawer that is already visible (closing or settling), so each opening rebuilds once.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                // Rebuilt as it starts to open (button or edge swipe), so counts and sign-in are current.
                if (newState != DrawerLayout.STATE_IDLE && !drawerLayout.isDrawerVisible(GravityCompat.START)) {
                    refreshNavigation();
                }
            }
        });
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer starts closing before the entry's action replaces the content.
                drawerLayout.closeDrawer(GravityCompat.START);
                ((NavEntry) parent.getItemAtPosition(position)).action.run();
            }
        });
        // The bottom sheet starts hidden, whatever its layout state.
        BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame)).setState(BottomSheetBehavior.STATE_HIDDEN);
        configureToolbar();
        refreshNavigation();

        // On recreation the fragment manager restores the content fragment, so neither the list
        // nor the sync start is repeated.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                // A feed address handed to the app is shown as a preview, without subscribing.
                Bundle args = new Bundle();
                args.putString("DisplayType", "Preview");
                args.putString("PreviewLink", intent.getData().toString());
                // The address's host name serves as the preview's title.
                args.putString("PreviewTitle", intent.getData().getHost());
                // The first content is not put on the back stack, so Back leaves the app from
                // here.
                showFragment(newFeedList(args), false);
            } else {
                showFragment(newFeedList(null), false);
            }
            // The first sync starts once the window shows, so the list it fills is visible and
            // reloads on the sync's broadcast.
            toolbar.post(this::startSync);
        }
    }

    /**
     * Null arguments are allowed and give the plain list that the All Articles drawer entry also
     * opens.
     */
    public FeedArticleListFragment newFeedList(Bundle args) {
        FeedArticleListFragment fragment = new FeedArticleListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Every content fragment gets the same tag, so the current one can always be found by
        // "ContentFrameFragment".
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Feed, Media, FeedQuery and FeedGroup modules open a feed list of that display type, Forum
     * modules the forum browser.
     */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean hideTabStrip) {
        // moduleId must not be null, because putLong unboxes it; type must not be null either.
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        if (type.equals("Forum")) {
            Fragment fragment = new ForumBrowseRootFragment();
            fragment.setArguments(args);
            showFragment(fragment, addToBackStack);
        } else {
            args.putString("DisplayType", type);
            args.putBoolean("HideTabStrip", hideTabStrip);
            showFragment(newFeedList(args), addToBackStack);
        }
    }

    public void openForumList(Long moduleId, DisplayMode displayMode, String userName) {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putSerializable("ARG_DISPLAY_MODE", displayMode);
        args.putString("ARG_USER_NAME", userName);
        args.putString("ARG_USER_ID", userName);
        Fragment fragment = new ForumTopicRootFragment();
        fragment.setArguments(args);
        // Forum lists always go on the back stack, so Back returns to the previous content.
        showFragment(fragment, true);
    }

    /**
     * Rebuilds the drawer: all articles, downloads, each module with its unread count, and under
     * each forum module its lists (the user's own two only when credentials are saved).
     */
    public void refreshNavigation() {
        try {
            // Building the whole list first and setting it at the end means a failure part way
            // leaves the drawer's previous rows in place.
            List<NavEntry> entries = new ArrayList<NavEntry>();
            Bundle downloads = new Bundle();
            downloads.putString("DisplayType", DisplayType.Download.name());
            entries.add(new NavEntry(getString(R.string.nav_all_articles), () -> showFragment(newFeedList(null), true)));
            // The downloads bundle is created once per rebuild and shared by every tap on that
            // entry.
            entries.add(new NavEntry(getString(R.string.nav_downloads), () -> showFragment(newFeedList(downloads), true)));
            for (final Module module : appContext.feedRepository.getModules()) {
                String label = module.getName();
                if (module.getUnreadCount() > 0) {
                    // For example, a module with 3 unread items shows its name followed by " (3)".
                    label += " (" + module.getUnreadCount() + ")";
                }
                entries.add(new NavEntry(label, () -> openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true)));
                if (module.getType().equals("Forum")) {
                    final ForumModule forum = appContext.forumService.getModule(module.getModuleId());
                    // The user name is read at rebuild time and captured in the entries; since the
                    // drawer rebuilds on every opening, a sign-in change shows at the next
                    // opening.
                    final String user = appContext.accountHelper.getUsername(forum);
                    addForumEntry(entries, module, R.string.nav_subscribed, DisplayMode.Subscribed, user);
                    addForumEntry(entries, module, R.string.nav_participated, DisplayMode.Participated, user);
                    addForumEntry(entries, module, R.string.nav_unread, DisplayMode.Unread, user);
                    addForumEntry(entries, module, R.string.nav_timeline, DisplayMode.Timeline, user);
                    if (user != null) {
                        addForumEntry(entries, module, R.string.nav_started_by, DisplayMode.StartedBy, user);
                        addForumEntry(entries, module, R.string.nav_replied_by, DisplayMode.RepliedBy, user);
                    }
                }
            }
            // A new adapter replaces all rows at once.
            navList.setAdapter(new ArrayAdapter<NavEntry>(this, android.R.layout.simple_list_item_1, entries));
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    public void addForumEntry(List<NavEntry> entries, Module module, int labelRes, DisplayMode mode, String user) {
        // The two leading spaces indent forum lists under their module's row.
        entries.add(new NavEntry("  " + getString(labelRes), () -> openForumList(module.getModuleId(), mode, user)));
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Marks the selected item read and opens its link.
     */
    @Override
    public void openArticles(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageIndex,
                             boolean endOfData, int selectedIndex, Long moduleId) {
        // selectedIndex must be in range; a null entry, a spacer or an ad slot opens nothing.
        FeedItem item = items.get(selectedIndex);
        if (item == null) {
            return;
        }
        // Items that are already read, or that have no id or a negative one, are neither marked
        // nor stored.
        if (!item.getIsRead() && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
            item.setIsRead(true);
            appContext.feedRepository.setRead(item, true);
        }
        appContext.openUrl(item.getLink());
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // The link comes from the app's current selection, not from the ids passed in.
        appContext.openUrl(appContext.selection.selectedItem.topicUrl);
    }

    public void startSync() {
        // A sync starts only when none is running, so a repeated call adds no second one.
        if (appContext.getSyncTaskCount() == 0) {
            appContext.syncManager.syncAll(true);
        }
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Colours the toolbar from the theme and puts the drawer button on it.
     */
    public void configureToolbar() {
        // Color.parseColor throws IllegalArgumentException on a malformed colour string.
        int background = Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor);
        toolbar.setBackgroundColor(background);
        // The title colour is chosen to contrast with the toolbar background.
        toolbar.setTitleTextColor(ColorUtils.getContrastColor(background));
        toolbar.setNavigationIcon(R.drawable.menu);
        toolbar.setNavigationContentDescription(R.string.app_name);
        // Starts with the default action of opening the drawer.
        setToolbarListener(null);
    }

    /**
     * A null listener makes the navigation button open the drawer.
     */
    public void setToolbarListener(GobackToolbarListener listener) {
        // A fragment's listener replaces the previous one; only a null resets the button to
        // opening the drawer.
        if (listener != null) {
            toolbar.setNavigationOnClickListener(listener);
        } else {
            toolbar.setNavigationOnClickListener(v -> openDrawer());
        }
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void registerFragment(Fragment fragment) {
        activeFragment = fragment;
    }

    public boolean hasActiveSearch() {
        return activeSearch;
    }

    public void setActiveFragment(Fragment fragment, boolean search) {
        activeFragment = fragment;
        activeSearch = search;
    }

    public boolean shouldShowAds() {
        return !appContext.isAdFree;
    }

    /**
     * Ad stand-in: no ad network is reached; the feed list's placeholder rows stand for the ads.
     */
    public void refreshAds() {
        Logger.logDebug("refreshAds");
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Runnable endAction) {
        toolbarVisible = false;
        // Moving up by the bar's full height hides it completely; for example, a 168 px bar moves
        // to -168.
        animateToolbar(-appBarLayout.getHeight(), endAction);
    }

    public void showToolbar(Runnable endAction) {
        toolbarVisible = true;
        // Zero returns the bar to its place in the layout.
        animateToolbar(0, endAction);
    }

    public void animateToolbar(float translationY, Runnable endAction) {
        // Runs for 200 ms; a null endAction is replaced with a lambda that does nothing.
        appBarLayout.animate().translationY(translationY).setDuration(200).withEndAction(endAction != null ? endAction : () -> { }).start();
    }
}
