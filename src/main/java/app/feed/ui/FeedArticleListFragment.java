/*
 * Shows feed articles in a paged, pull-to-refresh RecyclerView and lets the user open, search,
 * star, mark read or played, delete and download them. onActivityCreated reads the display mode
 * from the fragment arguments, and ReloadItemsTask loads modules, feeds and the first rows in the
 * background. setupLayout then picks the item layout and column count from the module's layout
 * string and builds the adapter and GridLayoutManager; the scroll listener's onLoadMore appends
 * 50-row pages through LoadMoreTask. When ads are not disabled, insertPlaceholders puts null
 * entries between articles, and each reload also adds a null at index 0. Row actions run as
 * BackgroundTask subclasses that write through appContext.feedRepository and share the
 * pendingRefreshCount spinner counter, while onResume starts a one-second loop that copies
 * download and playback state into the visible rows.
 */
package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.zambia.news.latest.R;

import app.core.task.BackgroundTask;
import app.core.task.MenuIconUtils;
import app.core.util.StringUtils;
import app.feed.context.enums.DisplayType;
import app.core.common.types.ScreenName;
import app.feed.data.ThemeUtils;
import app.feed.model.FeedGroupData;
import app.feed.parser.xml.AtomFeedParser;
import app.feed.parser.xml.FeedParseResult;
import app.feed.parser.xml.RdfFeedParser;
import app.feed.parser.xml.RssFeedParser;
import app.feed.receiver.DownloadBroadcastReceiver;
import app.feed.receiver.FeedSyncListener;
import app.feed.ui.adapter.FeedItemAdapter;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.Logger;
import app.feed.widget.BottomSheetMenuView;
import app.feed.widget.SearchCollapseListener;
import app.feed.widget.ThemedBottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements several listener interfaces so that the search view, swipe refresh layout, observable
 * recycler view, layout picker and download receiver can all call back into the same instance; the
 * host activity must implement OnArticleOpenListener, which onAttach checks.
 */
public class FeedArticleListFragment extends Fragment implements FeedSyncListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, SearchView.OnSuggestionListener,
        SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, SearchCollapseListener, LayoutPickerDialogFragment.OnLayoutSelectedListener {

    /**
     * Set in onCreate by casting the activity's application context; most methods reach the
     * repository, settings, theme manager, sync manager and caches through it, so nothing here
     * works before onCreate.
     */
    public ApplicationContext appContext;
    /**
     * Replaced with a new receiver in every registerDownloadReceiver call from onResume and
     * unregistered in onPause, so the two calls must stay paired; its broadcasts arrive in
     * onDownloadBroadcast.
     */
    public DownloadBroadcastReceiver downloadReceiver;
    public ObservableRecyclerView recyclerView;
    public TextView searchInfoView;
    public TextView emptyView;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public SearchView searchView;
    /**
     * Holds the rows on screen, including the null at index 0 and any null placeholders.
     * setupLayout replaces it only when asked to create an adapter, and showSortDialog sets it to
     * null so that the next reload builds a fresh one.
     */
    public FeedItemAdapter adapter;
    public Module module;
    /**
     * A null value means no module filter. onActivityCreated reads it with Bundle.getLong, which
     * gives 0 when the key is missing, so the field stays null only when no DisplayType argument
     * was passed.
     */
    public Long moduleId = null;
    public DisplayType displayType;
    /**
     * Keeps reloads from overlapping: reloadItems starts a new task only when this is null or
     * FINISHED, and the task's onPostExecute clears it.
     */
    public ReloadItemsTask reloadTask;
    /**
     * Same single-run guard as reloadTask, used by refreshItemStates.
     */
    public RefreshItemStatesTask refreshItemStatesTask;
    /**
     * Checked by the scroll listener so that at most one page load runs at a time; a task that is
     * still RUNNING blocks a second one.
     */
    public LoadMoreTask loadMoreTask = null;
    public String searchTerm;
    public OnArticleOpenListener listener;
    /**
     * Row count that the last reload or listener rebuild treated as already loaded. LoadMoreTask
     * queries 50 rows at offset pageSize + (pageIndex - 1) * 50, so with pageSize 50 the first
     * page starts at offset 50 and the second at 100.
     */
    public long pageSize;
    /**
     * Row count after the latest reload or appended page; it is written but nothing in this class
     * reads it back.
     */
    public int itemCount;
    public AppBarLayout appBarLayout;
    public boolean hideTabStrip = true;
    /**
     * Counts operations that asked for the refresh spinner. beginRefreshIndicatorDelay increments
     * it and endRefreshIndicator sets it back to zero rather than decrementing, so one finished
     * task hides the spinner for all of them.
     */
    public int pendingRefreshCount = 0;
    /**
     * Starts at -1 so the first comparison cannot match; onActivityCreated records the real
     * orientation, and onConfigurationChanged and onResume compare against it to notice rotation.
     */
    public int orientation = -1;
    /**
     * Number of extra pages appended since the last reload. LoadMoreTask increments it before
     * querying, and ReloadItemsTask and listener rebuilds reset it to 0.
     */
    public int pageIndex = 0;
    /**
     * Once true, LoadMoreTask runs no more queries. It becomes true when a page comes back empty
     * or with fewer than 50 entries, and ReloadItemsTask sets it back to false.
     */
    public boolean endOfData = true;
    /**
     * Filled by ReloadItemsTask, published to appContext.feedCache.feedsById and passed to the
     * adapter. OpenChannelTask uses it to find a row's module.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Saved layout-manager state. It is filled by onPause, onSaveInstanceState,
     * onViewStateRestored or a rotation, and the next GridLayoutManager built in setupLayout
     * restores it once and clears it.
     */
    public Parcelable listState;
    public EndlessScrollListener scrollListener;
    /**
     * Added twice to the dp width thresholds in setupLayout and insertPlaceholders that decide
     * whether two base columns fit.
     */
    public int gridSpacing;
    /**
     * Used by onRefresh to force the swipe spinner off one second after a pull.
     */
    public final Handler handler = new Handler();
    /**
     * onResume posts the first updateItemsRunnable here, and onPause removes all of its pending
     * callbacks.
     */
    public Handler delayHandler = new Handler();
    /**
     * This and the next two fields are read from the arguments only in Preview mode;
     * ReloadItemsTask parses the feed at this link, and updateTitle falls back to previewTitle.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    public MenuItem searchMenuItem = null;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Id of the article to scroll back to after a layout rebuild; onConfigurationChanged sets it,
     * and scrollToItem consumes it and clears it in its finally block.
     */
    public Long feedItemIdAtScroll;
    public MainActivity mainActivity;
    /**
     * Set by onPause. When onResume finds it true, it runs refreshItemStates so that changes made
     * while the list was hidden show up without a full reload.
     */
    public boolean paused = false;
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Implemented by the host activity. openArticles receives the adapter's full list (nulls
     * included), the tapped position and the paging state (pageIndex, endOfData, searchTerm),
     * which lets the receiver continue the same query.
     */
    public interface OnArticleOpenListener {
        void openArticles(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageIndex,
                          boolean endOfData, int selectedIndex, Long moduleId);
    }

    /**
     * Asks the sync manager to sync only this fragment's module; onRefresh uses it for modules of
     * type Feed.
     */
    public final void syncFeedModule() {
        appContext.syncManager.syncModule(moduleId,true);
    }

    /**
     * Positions are adapter positions and include the leading null and the placeholders. An
     * exception thrown while building or starting the task is logged, not rethrown, and the same
     * holds for toggleRead and toggleStar.
     */
    public final void togglePlayed(final int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    public final void toggleRead(final int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    public final void toggleStar(final int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Must follow a registerDownloadReceiver call; onPause calls it, and onResume registers a
     * fresh receiver.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Shows a warning dialog. Confirming starts UnsubscribeTask, which deletes the module's feeds
     * and pops the back stack; cancelling only dismisses the dialog.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    new UnsubscribeTask().execute();
                    dialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Compares each visible row with the download tracker and the app's playback state and
     * notifies only the rows that differ, which keeps the once-a-second loop from rebinding the
     * whole list. It then schedules itself again on the fragment's view one second later, so the
     * loop lasts as long as the view does.
     */
    public final void updateVisibleItems() {
        try {
            final DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // With no layout manager yet (for example, before the first reload finishes) the
            // method returns here, before the reschedule at its end, so the loop stops until
            // onResume posts the runnable again.
            if (layoutManager == null) {
                return;
            }
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            for (int i = first; i <= last; i++) {
                FeedItem item = adapter.getItem(i);
                if (item == null) continue;
                // Null entries are placeholders or the leading null. Rows whose id is null or
                // below zero are skipped, and this also protects the equals calls further down.
                if (item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                    continue;
                }

                // Only rows with an enclosure link are checked, and the download is looked up by
                // the item's media URL.
                if (item.getEnclosureLink() != null && downloadTracker != null) {
                    Download download = downloadTracker.getDownload(item.getMediaUrl());
                    if (download != null) {
                        // Notifies the row only when the download state or percentage really
                        // changed, so a stalled download triggers no rebind.
                        if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(i, item);
                            Logger.logDebug("mAdapter: " + i);
                        }
                    } else if (item.DownloadState != -2 && item.DownloadState != -1) {
                        item.DownloadState = -1;
                        adapter.notifyItemChanged(i, item);
                        Logger.logDebug("mAdapter: " + i);
                    }
                }

                // Notifies the row when its isPlaying flag disagrees with whether its id equals
                // appContext.playingFeedItemId, in either direction.
                if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) || (item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    adapter.notifyItemChanged(i, item);
                    Logger.logDebug("mAdapter: " + i);
                }
                // Covers the row that is still the playing one but whose stored playState differs
                // from appContext.playState, such as a change between playing and paused.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) && item.playState != appContext.playState) {
                    adapter.notifyItemChanged(i, item);
                    Logger.logDebug("mAdapter: " + i);
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
        if(getView() != null) {
            // Reschedules only while the view exists, so the loop ends on its own once the view is
            // destroyed.
            getView().postDelayed(updateItemsRunnable, 1000);
        }
    }

    public final Runnable updateItemsRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };

    /**
     * Builds a new endless-scroll listener around the current GridLayoutManager, because the
     * listener keeps that manager; setupLayout calls this after installing a new manager.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // Starts a page load only when there is no task or the last one is PENDING
                        // or FINISHED, so scroll events that arrive during a load do not start a
                        // second one.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // When the listener is rebuilt, pageSize follows the articles already shown
                // (minimum 50; placeholders are not articles) and paging restarts from there, so
                // the next page's offset starts right after them.
                if (adapter != null && adapter.getItemCount() > 50) {
                    // For example, 132 entries of which 12 are null give pageSize 120, and the
                    // next LoadMoreTask, with pageIndex going to 1, queries from offset 120.
                    pageSize = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                } else {
                    pageSize = 50;
                }
                pageIndex = 0;
            }
        }

        // Removing the old listeners first keeps a replaced listener from also firing onLoadMore
        // and doubling the page loads.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    public final void removeItemDecorations() {
        // Always removes index 0 until none are left, which is safe while the count shrinks after
        // each removal.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Chooses the column count and the item layout resources from module.getLayout(). When
     * forceCreateAdapter is set, it builds a new adapter over items; otherwise items is ignored. A
     * new GridLayoutManager is built only when none is attached or forceNewManager is set, so
     * callers that need new spans clear the manager first. Example: 1600 px at density 2 is 800
     * dp, which passes the 660 dp threshold when gridSpacing is 0, giving 2 base columns; GRID
     * then uses 6 spans and TILE 4.
     */
    public final void setupLayout(boolean forceCreateAdapter, List<FeedItem> items, boolean scrollToCurrent, boolean forceNewManager) {

        int columnNum = 1;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float widthDp = outMetrics.widthPixels / density;
        if (getActivity() != null) {
            // Base columns go from 1 to 2 when the width in dp reaches 640 + 2 * gridSpacing + 20;
            // a 400 dp phone stays at 1.
            if (widthDp >= 640 + (2 * gridSpacing) + 20) {
                columnNum = 2;
            }
            if (widthDp >= 960 + (2 * gridSpacing) + 20) {
                columnNum = 2;
            }
        }
        if (module != null) {
            // An empty layout takes the default from settings and is stored on the module, so
            // insertPlaceholders and later calls see the same value.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }
            // Grid layouts use three cells per base column, and TILE two. With 1 base column, GRID
            // and GRID_COMPACT get 3 spans and TILE 2.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int baseColumns = columnNum;
                columnNum = baseColumns * 3;
                int resourceId = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    resourceId = R.layout.feeditem_grid_item_classic_simple_compact;
                }
                if (module.getLayout().equals("TILE")) {
                    columnNum = baseColumns * 2;
                    resourceId = R.layout.feeditem_tile_item_classic_simple;
                }
                // Without forceCreateAdapter the current adapter stays, so a layout change also
                // needs a new adapter built for the new resource.
                if (forceCreateAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, resourceId, -1, DimensionUtils.dpToPixels(appContext, 6),
                            true, false, module.getLayout(), mainActivity.shouldShowAds(), columnNum + 1);
                    adapter.setHasStableIds(false);
                }
                // An existing manager keeps its old span count. onConfigurationChanged and
                // onLayoutSelected set the manager to null before calling this, so a new one is
                // built here.
                if (recyclerView.getLayoutManager() == null || forceNewManager) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columnNum);
                    final int spans = columnNum;
                    // Spacer, ad and view type -2 rows fill a whole row and every other row takes
                    // one span. The lookup reads the adapter field at call time, so it follows
                    // whichever adapter is current.
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(position)) {
                                // Return the span size this item should use
                                case FeedItemAdapter.TYPE_SPACER:
                                    return spans;
                                case FeedItemAdapter.TYPE_AD:
                                    return spans;
                                case -2:
                                    return spans;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // Restoring once and clearing means a later rebuild for another reason does
                    // not jump back to an old scroll position.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarHeight();
                    setItemClickListeners();
                    // The argument is subtracted from the index of the remembered article, so on
                    // grids it lands one full row of columns earlier.
                    if (scrollToCurrent) {
                        scrollToItem(columnNum);
                    }
                }
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                if (forceCreateAdapter) {
                    // LIST_RICH uses the extended rich layout and LIST the plain rich one; both
                    // pass the same second resource to the adapter.
                    int resourceId = module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich;
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, resourceId, R.layout.feeditem_list_item_classic_rich_3thumb,
                            DimensionUtils.dpToPixels(appContext, 4), false, true, module.getLayout(), mainActivity.shouldShowAds(),
                            columnNum + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceNewManager) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columnNum);
                    final int spans = columnNum;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(position)) {
                                // Return the span size this item should use
                                case FeedItemAdapter.TYPE_SPACER:
                                    return spans;
                                case FeedItemAdapter.TYPE_AD:
                                    return spans;
                                case -2:
                                    return spans;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarHeight();
                    setItemClickListeners();
                    if (scrollToCurrent) {
                        // List layouts scroll straight to the remembered article with no offset.
                        scrollToItem(0);
                    }
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") ||
                    module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    ||module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int resourceId = R.layout.feeditem_list_item_classic_mg_card_light;
                int resourceId3t = R.layout.feeditem_list_item_classic_mg_card_light;
                if (module.getLayout().contains("FLAT")) {
                    resourceId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    resourceId3t = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnNum = columnNum * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnNum = columnNum * 3;
                        resourceId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        resourceId3t = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columnNum = columnNum * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columnNum = columnNum * 3;
                        resourceId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        resourceId3t = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    }
                }
                if (forceCreateAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            resourceId, resourceId3t, DimensionUtils.dpToPixels(appContext, 4),
                            false, false, module.getLayout(), mainActivity.shouldShowAds(), columnNum + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceNewManager) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columnNum);
                    final int spans = columnNum;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(position)) {
                                // Return the span size this item should use
                                case FeedItemAdapter.TYPE_SPACER:
                                    return spans;
                                case FeedItemAdapter.TYPE_AD:
                                    return spans;
                                case -2:
                                    return spans;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarHeight();
                    setItemClickListeners();
                    if (scrollToCurrent) {
                        scrollToItem(1);
                    }
                }
            } else if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                if (forceCreateAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            DimensionUtils.dpToPixels(appContext, 4), false,
                            false, module.getLayout(), mainActivity.shouldShowAds(), columnNum + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceNewManager) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columnNum);
                    final int spans = columnNum;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(position)) {
                                // Return the span size this item should use
                                case FeedItemAdapter.TYPE_SPACER:
                                    return spans;
                                case FeedItemAdapter.TYPE_AD:
                                    return spans;
                                case -2:
                                    return spans;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarHeight();
                    setItemClickListeners();
                    if (scrollToCurrent) {
                        scrollToItem(1);
                    }
                }
            } else {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                if (forceCreateAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice,
                            R.layout.feeditem_list_item_classic_nice_3thumb,
                            DimensionUtils.dpToPixels(appContext, 4), false,
                            true, module != null ? module.getLayout() : "LIST", mainActivity.shouldShowAds(), columnNum + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceNewManager) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columnNum);
                    final int spans = columnNum;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(position)) {
                                // Return the span size this item should use
                                case FeedItemAdapter.TYPE_SPACER:
                                    return spans;
                                case FeedItemAdapter.TYPE_AD:
                                    return spans;
                                case -2:
                                    return spans;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getToolbarHeight();
                    setItemClickListeners();
                    if (scrollToCurrent) {
                        scrollToItem(1);
                    }
                }
            }
        } else {
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }
            if (forceCreateAdapter) {
                adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                        R.layout.feeditem_list_item_classic_nice,
                        R.layout.feeditem_list_item_classic_nice_3thumb,
                        DimensionUtils.dpToPixels(appContext, 4), false,
                        true, module != null ? module.getLayout() : "LIST", mainActivity.shouldShowAds(), columnNum + 1);
                adapter.setHasStableIds(false);
            }
            if (recyclerView.getLayoutManager() == null || forceNewManager) {
                GridLayoutManager layoutManager = new GridLayoutManager(appContext, columnNum);
                final int spans = columnNum;
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) return 1;
                        switch (adapter.getItemViewType(position)) {
                            // Return the span size this item should use
                            case FeedItemAdapter.TYPE_SPACER:
                                return spans;
                            case FeedItemAdapter.TYPE_AD:
                                return spans;
                            case -2:
                                return spans;
                            default:
                                return 1;
                        }
                    }
                });
                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }
                recyclerView.setLayoutManager(layoutManager);
                setupScrollListener();
                removeItemDecorations();
                getToolbarHeight();
                setItemClickListeners();
                if (scrollToCurrent) {
                    scrollToItem(1);
                }
            }
        }
    }

    /**
     * Passing null as the list makes DeleteAllTask query every row of the current view itself.
     * deleteOnlyRead limits the deletion to read items, and starred items are skipped in any case.
     */
    public void confirmDeleteAll(final boolean deleteOnlyRead) {
        try {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    new DeleteAllTask(null, true, deleteOnlyRead).execute();
                    dialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Marks the in-memory item as deleted before the task starts, so a second request for the same
     * row while the first runs starts no new task.
     */
    public void deleteItem(int position) {
        FeedItem item = getFeedItem(position);
        if (item == null) {
            return;
        }
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for the media URL. The feed item id is used
     * as the download id, which lets getDownloadedFeedIdList turn downloads back into article ids.
     */
    public void downloadMedia(int position) {
        FeedItem item = getFeedItem(position);
        if (item == null) {
            return;
        }
        // Returns quietly when the download manager singleton does not exist.
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        if (downloadTracker.getDownload(item.getMediaUrl()) == null) {
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(),
                    item.getMediaUrl(),
                    "mp4",
                    new DefaultRenderersFactory(getContext()));

            // The snackbar duration is given in milliseconds, here 6000.
            Snackbar snackbar = Snackbar
                    .make(getActivity().findViewById(R.id.main_coordinator_layout),
                            getResources().getString(R.string.downloading) + ": " + item.getTitle(),
                            6000);
            appContext.themeManager.applySnackbarStyle(snackbar);
            snackbar.show();
            mainActivity.refreshAds();
        }
    }

    /**
     * Height of the app bar area above the list, used in onResume to push the swipe spinner below
     * it: 48 dp in landscape, 56 dp in portrait, plus 46 dp when the fragment sits inside a parent
     * fragment. A nested portrait list gives 102 dp converted to pixels.
     */
    public int getToolbarHeight() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimensionUtils.dpToPixels(appContext, 48 + 46);
            } else {
                return DimensionUtils.dpToPixels(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                return DimensionUtils.dpToPixels(appContext, 56 + 46);
            } else {
                return DimensionUtils.dpToPixels(appContext, 56);
            }
        }
    }

    /**
     * Returns null for the leading entry and for placeholders, so every caller checks for null.
     */
    public final FeedItem getFeedItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Turns each download's request id back into a Long, relying on downloadMedia having used the
     * feed item id as that id; the Download display type queries filter by this list.
     */
    public final List<Long> getDownloadedFeedIdList() {
        ArrayList<Long> result = new ArrayList<>();
        Map<Uri, Download> downloads = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
        for (Map.Entry<Uri, Download> entry : downloads.entrySet()) {
            Download download = entry.getValue();
            if (download != null && download.request != null) {
                // A request id that is not a number makes Long.valueOf throw, and the exception
                // reaches the calling task's catch block.
                result.add(Long.valueOf(download.request.id));
            }
        }
        return result;
    }

    // NAVIGATION METHODS
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Saves the query to the recent-suggestions provider whose authority is the package name
        // plus ".suggestion.provider", so it is offered again later.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);
        // Opens a new Search-mode instance of this fragment in place of the main content, on the
        // back stack, so Back returns to the list the search started from.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // A search started inside a module keeps that module id.
        if (moduleId != null) args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();
        // Collapses the expanded search field so it does not stay open over the new results.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public void syncFeeds() {
        mainActivity.startSync();
    }

    /**
     * Reads the text column of the clicked suggestion row from the suggestion adapter's cursor.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    public final void openChannel(int position) {
        new OpenChannelTask(position).execute();
    }

    /**
     * Putting the suggestion into the query with submit set to true goes through
     * onQueryTextSubmit, so a tapped suggestion behaves like a typed search.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    /**
     * Resetting the counter to zero makes any delayed runnable from beginRefreshIndicatorDelay
     * find nothing pending. The spinner itself is turned off after 500 ms.
     */
    public final void endRefreshIndicator() {
        pendingRefreshCount = 0;
        swipeRefreshLayout.postDelayed(() -> {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 500);

    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
        reloadItems();
        if (displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                syncFeedModule();
            } else {
                // With sync tasks already running, only the toast is shown and no second syncAll
                // starts.
                if(appContext.getSyncTaskCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Marks every article of the view as read, asking first only when confirmation is enabled in
     * settings.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            if (appContext.settings.isConfirmEnabled()) {

                new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.cancel), listener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Scans the adapter for the article whose id is feedItemIdAtScroll and scrolls to its index
     * minus space; an index of 12 with space 6 scrolls to position 6. The id is cleared in the
     * finally block, so each saved position is used once.
     */
    public final void scrollToItem(int space) {
        try {
            if (feedItemIdAtScroll != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(feedItemIdAtScroll)) {
                        recyclerView.getLayoutManager().scrollToPosition((i - space));
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        } finally {
            feedItemIdAtScroll = null;
        }
    }

    /**
     * Hands over the adapter's whole list and the paging state, so the article view can open the
     * same list at the tapped position.
     */
    public final void openItem(int position) {
        listener.openArticles(adapter.getItems(), module, displayType, searchTerm,
                pageIndex, endOfData, position, moduleId);
    }

    // PUBLIC OVERRIDES
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Binds the views that live in the activity and in this fragment, turns the arguments into
        // a DisplayType, and then either starts the first reload or, when a retained adapter still
        // exists, rebuilds the layout around it without reloading.
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }
            recyclerView = view.findViewById(R.id.feeditem_recycler);
            // Tells the RecyclerView that its size does not depend on the adapter contents, so
            // item changes do not request a new layout of the view itself.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Uses the pool shared through the application context, so row views can be reused
            // between list fragments.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);
            swipeRefreshLayout = view.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Names the child views whose scroll position decides whether a pull starts a refresh,
            // including the empty state.
            swipeRefreshLayout.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle arguments = getArguments();
            // "Feed" is shown as a Module view. An unknown DisplayType string leaves displayType
            // unset, and no DisplayType argument at all means the All view.
            if (arguments != null && arguments.containsKey("DisplayType")) {
                String displayType = arguments.getString("DisplayType");
                moduleId = arguments.getLong("ModuleId");
                if (displayType.equals("Module")) {
                    this.displayType = DisplayType.Module;
                } else if (displayType.equals("Search")) {
                    this.displayType = DisplayType.Search;
                    searchTerm = arguments.getString("SearchTerm");
                } else if (displayType.equals("FeedQuery")) {
                    this.displayType = DisplayType.FeedQuery;
                } else if (displayType.equals("Feed")) {
                    this.displayType = DisplayType.Module;
                } else if (displayType.equals("FeedGroup")) {
                    this.displayType = DisplayType.FeedGroup;
                } else if (displayType.equals("Preview")) {
                    this.displayType = DisplayType.Preview;
                    previewLink = arguments.getString("PreviewLink");
                    previewTitle = arguments.getString("PreviewTitle");
                    previewImages = arguments.getStringArrayList("PreviewImages");
                } else if (displayType.equals("Download")) {
                    this.displayType = DisplayType.Download;
                } else if (displayType.equals("Media")) {
                    this.displayType = DisplayType.Media;
                }
            } else {
                this.displayType = DisplayType.All;
            }
            // The tab strip is hidden unless the arguments ask to keep it.
            if (arguments != null && arguments.containsKey("HideTabStrip")) {
                hideTabStrip = arguments.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }
            // Inside a FeedPagerFragment the parent owns the toolbar, so it is configured here
            // only for a standalone list.
            if(!(getParentFragment() instanceof FeedPagerFragment)) {
                mainActivity.configureToolbar();
            }
            // Restores the image-loading pause flags saved in onSaveInstanceState.
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }
            appContext.analytics.trackScreen("FeedArticleList");
            orientation = getActivity().getResources().getConfiguration().orientation;


            // A null adapter means nothing has been loaded yet. Otherwise the retained adapter
            // gets a layout manager and is attached again, with the empty view shown when it has
            // no rows.
            if (adapter == null) {
                reloadItems();
            } else {
                setupLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnArticleOpenListener; if it does not, the cast
            // fails here and a ClassCastException with a clearer message is thrown.
            listener = (OnArticleOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleOpenListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Remembers the first completely visible article and, on rotation, saves the scroll state
        // and drops the layout manager so that setupLayout builds one with the new span count.
        try {
            ThemeUtils.setActivityTheme(getActivity());
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                FeedItem firstVisibleItem = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (firstVisibleItem != null) {
                    feedItemIdAtScroll = firstVisibleItem.getFeedItemId();
                }
            }
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                // Placeholder spacing depends on the column count, which depends on the width, so
                // the nulls are removed and inserted again for the new width. reset also removes
                // the leading null, which is why it is added back at index 0.
                if (adapter != null && adapter.getItems() != null && !appContext.isAdFree) {
                    insertPlaceholders(adapter.getItems(), true,false);
                    adapter.getItems().add(0, null);
                }
            }
            setupLayout(false, null, false, false);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu positions go through selectItem, which returns them unchanged; menu ids not
        // listed here fall through to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = selectItem(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cast to MainActivity here, so this fragment only works inside that
        // activity.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity)getActivity();
        // A new instance starts with paging at the first page and loading enabled, and has no
        // remembered scroll article.
        pageIndex = 0;
        endOfData = false;
        feedItemIdAtScroll = null;
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        appContext.settings.load();
        gridSpacing = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());
        gridSpacing = DimensionUtils.dpToPixels(appContext, 0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // Uses the clicked article's title as the menu header. The delete entry follows the
            // feed's IsAllowDelete metadata and stays visible when the feed has no metadata.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int index = selectItem(info.position);
            FeedItem item = getFeedItem(index);
            if (item == null) return;
            if (item.getTitle() != null)
                menu.setHeaderTitle(item.getTitle());

            MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());

            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataFeed != null) {
                deleteItem.setVisible(metadataFeed.IsAllowDelete);
            } else {
                deleteItem.setVisible(true);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search action is made visible only in search mode 1; in mode 2 onResume shows the
        // app-bar search field instead.
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.settings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();
            // The magnifier is tinted white when white is the contrast colour for the action bar
            // background, and grey otherwise.
            if(ColorUtils.parseContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == (Color.WHITE)) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintMenuItem(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so no parent layout parameters are applied to the root view.
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                // Detaching the adapter lets the RecyclerView let go of its view holders when the
                // fragment is destroyed.
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onLowMemory() {
        // Clears the application's caches when the system reports low memory.
        appContext.clearCaches();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Hide-read and show-read change a global setting and then reload this list. Every branch
        // falls through to the superclass result.
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_layout:
                showLayoutPicker();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Undoes what onResume set up: it pauses the adapter, unregisters the download receiver,
        // collapses search, saves the scroll state, marks the fragment paused, drops pending
        // delayHandler callbacks and removes the bottom-sheet callback.
        super.onPause();
        if (adapter != null) {
            adapter.setPaused(true);
        }
        unregisterDownloadReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        paused = true;
        delayHandler.removeCallbacksAndMessages(null);
        // The same callback object that onResume added is removed, so reloads do not pile up
        // across resumes.
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem modeOn = menu.findItem(R.id.menu_show_read);
        MenuItem modeOff = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortby = menu.findItem(R.id.menu_sortby);
        MenuItem layout = menu.findItem(R.id.menu_layout);
        // Preview lists hide every data action. Otherwise exactly one of show-read or hide-read is
        // offered, the one that switches away from the current setting, unless the app metadata
        // forbids it.
        if (displayType == DisplayType.Preview) {
            modeOn.setVisible(false);
            modeOff.setVisible(false);
            search.setVisible(false);
            markAllRead.setVisible(false);
            deleteAll.setVisible(false);
            deleteAllRead.setVisible(false);
            sortby.setVisible(false);
            unsubscribe.setVisible(false);
        } else {
            modeOn.setEnabled(true);
            modeOff.setEnabled(true);
            if (appContext.settings.isHideRead()) {
                modeOn.setVisible(true);
                modeOff.setVisible(false);
            } else {
                modeOn.setVisible(false);
                modeOff.setVisible(true);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                modeOn.setVisible(false);
                modeOff.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAll.setVisible(false);
                deleteAllRead.setVisible(false);
            }
            // Unsubscribe stays hidden in this branch, and layout switching is offered only for a
            // module view that the app metadata allows.
            unsubscribe.setVisible(false);
            layout.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layout.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Registers this fragment with the activity, resumes the adapter and prepares the app-bar
        // search field. It also redoes the layout if the orientation changed while paused, catches
        // up item states after a pause, and starts the update loop.
        super.onResume();
        mainActivity.registerFragment(this);

        if (adapter != null) {
            adapter.setPaused(false);
        }
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        // When the activity still has a search open, its active fragment is cleared.
        if (mainActivity.hasActiveSearch()) {
            mainActivity.setActiveFragment(null, false);
        }
        searchInfoView = getActivity().findViewById(R.id.app_bar_search);
        // Inside a FeedTabsFragment, or in Preview, the app-bar search field is hidden. Elsewhere
        // it is shown only in search mode 2, and tapping it expands the toolbar search.
        if (getParentFragment() instanceof FeedTabsFragment || displayType == DisplayType.Preview) {
            searchInfoView.setVisibility(View.GONE);
        } else {
            if (searchInfoView != null) {
                searchInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.settings.getSearchMode() == 2) {
                    searchInfoView.setVisibility(View.VISIBLE);
                } else {
                    searchInfoView.setVisibility(View.GONE);
                }
            }
        }
        registerDownloadReceiver();

        appContext.analytics.trackScreen(ScreenName.FeedArticleView);

        // A rotation while paused would leave the old span count, so the scroll state is saved and
        // the layout rebuilt with the current orientation.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }
        updateTitle();

        // Only a pause triggers the lighter state refresh; the first resume relies on the reload
        // started in onActivityCreated.
        if (paused) {
            refreshItemStates();
            paused = false;
        }

        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.addBottomSheetCallback(bottomSheetCallback);
        // Starts the updateVisibleItems loop one second after resume; each pass then schedules the
        // next on the view.
        delayHandler.postDelayed(updateItemsRunnable,1000);
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarSize = getToolbarHeight();
        // Moves the swipe spinner below the toolbar so it is not hidden behind it.
        swipeRefreshLayout.setProgressViewOffset(false,
                progressBarStartMargin + actionBarSize,
                progressBarEndMargin + actionBarSize);
        if(!appContext.isAdFree) {
            mainActivity.refreshAds();
        }
    }

    /**
     * Reloads the list whenever the bottom sheet becomes hidden or collapsed, so changes made
     * there show up in the list.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                   reloadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pause flags and the scroll state; onActivityCreated and onViewStateRestored
        // read them back.
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the toolbar and the player, and scrolling down shows them again; the
        // visibility checks stop repeated calls.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.playerController.hidePlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.playerController.showPlayer();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Keeps the saved scroll state until setupLayout next builds a layout manager and
            // restores it.
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }


    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSearchCollapse() {
        return false;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Shows a bottom-sheet menu for one article and hides the entries that do not apply to it.
     * Module views only; in Preview nothing is shown. The actions use position, which equals index
     * because selectItem returns its argument unchanged.
     */
    public final void showItemMenu(int position) {
        if (module == null) return;
        if (displayType == DisplayType.Preview) return;
        final int index =  selectItem(position);
        final FeedItem item = getFeedItem(index);

        if (item == null) {
            return;
        }
        // Per-feed metadata decides whether delete is allowed; a missing entry leaves delete
        // visible.
        MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());

        int theme = R.style.BottomSheetDialogLight;
        if (appContext.themeManager.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        }
        final ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(getActivity(), theme);

        BottomSheetMenuView menu = new BottomSheetMenuView(getActivity(), BottomSheetMenuView.Style.LIST, null,
                new BottomSheetMenuView.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem selectedItem) {
                        // The dialog is closed before any action, so the action's effects appear
                        // on the list instead of behind the sheet.
                        if (dialog.isShowing()) dialog.dismiss();
                        if (selectedItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                            toggleStar(position);
                            return true;
                        } else if (selectedItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                            toggleRead(position);
                            return true;
                        } else if (selectedItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                            openChannel(position);
                            return true;
                        } else if (selectedItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                            togglePlayed(position);
                            return true;
                        } else {
                            if (selectedItem.getItemId() == R.id.feeditem_context_menu_delete) {
                                deleteItem(position);
                                return true;
                            } else if (selectedItem.getItemId() == R.id.menu_media_download) {
                                downloadMedia(position);
                                return true;
                            } else if (selectedItem.getItemId() == R.id.menu_delete) {
                                // Delete, resume and pause act on the download through the player
                                // controller and then refresh only this row.
                                appContext.playerController.deleteDownload(item);
                                adapter.updateItem(item);
                                return true;
                            } else if (selectedItem.getItemId() == R.id.menu_resume) {
                                appContext.playerController.resumeDownload(item);
                                adapter.updateItem(item);
                                return true;
                            } else if (selectedItem.getItemId() == R.id.menu_pause) {
                                appContext.playerController.pauseDownload(item);
                                adapter.updateItem(item);
                                return true;
                            }
                        }
                        return true;
                    }
                }, appContext.themeManager.isDarkTheme());

        List<Integer> hideMenuItems = new ArrayList<Integer>();

        if (metadataFeed != null) {
            if (!metadataFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete) {
                hideMenuItems.add(R.id.feeditem_context_menu_delete);
            }
        }
        // Going to the channel makes sense only in lists that mix feeds, that is FeedQuery and
        // FeedGroup modules.
        if(!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hideMenuItems.add(R.id.feeditem_context_menu_goto_channel);
        }

        // For media articles, the entries depend on the download state: no download hides resume,
        // pause and delete; a download hides start. Downloading hides resume, failed, stopped or
        // queued hides pause, and completed hides both. If the download manager singleton is
        // missing the menu is not shown.
        if(item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
            if (download == null) {
                hideMenuItems.add(R.id.menu_resume);
                hideMenuItems.add(R.id.menu_pause);
                hideMenuItems.add(R.id.menu_delete);
            } else {
                hideMenuItems.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    hideMenuItems.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    hideMenuItems.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    hideMenuItems.add(R.id.menu_resume);
                    hideMenuItems.add(R.id.menu_pause);
                }
            }
        } else {
            hideMenuItems.add(R.id.menu_resume);
            hideMenuItems.add(R.id.menu_pause);
            hideMenuItems.add(R.id.menu_delete);
            hideMenuItems.add(R.id.menu_media_download);
            hideMenuItems.add(R.id.feeditem_context_menu_toggle_played);
        }


        // The separate download entry is hidden when a download already exists or the article has
        // no enclosure.
        boolean hasDownload = false;
        if(item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
            if (download == null) {
                hasDownload = false;
            } else {
                hasDownload = true;
            }
        } else {
            hasDownload = true;
        }

        if (hasDownload) {
            hideMenuItems.add(R.id.menu_download);
        }

        // When the app metadata forbids podcast downloads, all download entries are hidden
        // whatever the item's state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hideMenuItems.add(R.id.menu_resume);
            hideMenuItems.add(R.id.menu_pause);
            hideMenuItems.add(R.id.menu_delete);
            hideMenuItems.add(R.id.menu_media_download);
        }

        menu.inflateMenu(R.menu.feeditem_context_menu, hideMenuItems);

        if (appContext.themeManager.isDarkTheme()) {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        // Opens the sheet fully expanded and skips the collapsed state, so the whole menu is
        // visible at once.
        dialog.setOnShowListener(shownDialog -> {
            BottomSheetBehavior behavior =
                    BottomSheetBehavior.from(
                            ((BottomSheetDialog) shownDialog).findViewById(com.just.agentweb.R.id.design_bottom_sheet));
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        dialog.setContentView(menu);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void onLayoutSelected(String layout) {

        // Stores the new layout, recomputes the placeholders for its column count, detaches
        // adapter and manager, then rebuilds both over the same rows without reloading from the
        // repository.
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();
        if(!appContext.isAdFree) {
            insertPlaceholders(items, true,false);
            items.add(0, null);
        }

        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        setupLayout(true, items, false, true);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public final void showLayoutPicker() {
        // The picker gets the module and this fragment as listener, so a choice comes back through
        // onLayoutSelected.
        LayoutPickerDialogFragment layoutPicker = LayoutPickerDialogFragment.newInstance();
        layoutPicker.moduleId = moduleId;
        layoutPicker.module = module;
        layoutPicker.listener = this;
        layoutPicker.show(getActivity().getSupportFragmentManager(), "LayoutPickerDialogFragment");
        layoutPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    @Override
    public void onDownloadBroadcast(Intent intent) {
        try {
            // Reloads on a download broadcast only while the fragment is visible, so hidden lists
            // do not query on every broadcast.
            if (isVisible()) {
                reloadItems();
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    // CLASSES
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Rows of the next page, still null when the view type has no query or a group has no
         * feeds; onPostExecute treats null as the end of the data.
         */
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Incremented before the query, so the first extra page uses offset pageSize + 0
                // and the second pageSize + 50.
                pageIndex++;
                if (adapter != null && !endOfData) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            items = appContext.feedRepository.getFeedItemsByModule(moduleId, 50L, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case Search:
                            items = appContext.feedRepository.searchFeedItems(searchTerm, 50L, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case All:
                            items = appContext.feedRepository.getAllFeedItems(50L, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.queryFeedItems(module, 50L, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        case FeedGroup:
                            // A group's feed list is stored as JSON on the module and is parsed
                            // again for every page.
                            FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if(feedGroupData != null && feedGroupData.feeds != null && feedGroupData.feeds.size() > 0) {
                                items = appContext.feedRepository.getFeedItemsByGroup(feedGroupData, 50L, pageSize + ((pageIndex - 1) * 50L));
                            }
                            break;
                        case Download:
                            items = appContext.feedRepository.getFeedItemsByWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedFeedIdList(), 50L, pageSize + ((pageIndex - 1) * 50L));
                            break;
                        default:
                            break;
                    }
                }
                // appEnd makes insertPlaceholders continue the spacing from the adapter's current
                // size instead of starting over.
                if(!appContext.isAdFree) {
                    insertPlaceholders(items, false,true);
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The fragment may have been detached while the query ran; touching its views then
                // would fail.
                if (!isAdded()) {
                    return;
                }
                if (items == null || items.size() == 0) {
                    endOfData = true;
                } else {

                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();
                    // A short page means the repository ran out, so no further page is queried
                    // until the next reload.
                    if (items.size() < 50) {
                        endOfData = true;
                    }
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
    }

    /**
     * Reloads modules, feeds, feed metadata and the rows of the current view in one background
     * pass, then swaps them into the adapter or builds the layout the first time.
     */
    public class ReloadItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            beginRefreshIndicatorDelay();
            // Resets paging. pageSize takes the adapter's current count (placeholders included)
            // when it is above 50, so a reload fetches about as many rows as were on screen: 130
            // entries give pageSize 130 and one query with limit 130 at offset 0.
            pageIndex = 0;
            endOfData = false;
            if (scrollListener != null) {
                scrollListener.resetState();
            }

            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<Module> modules = appContext.feedRepository.getModules();
                // Known modules are overwritten by id and never removed one by one; the map is
                // cleared only when the repository returns null.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, Module>();
                }

                if (modules != null) {
                    for (Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feedList = appContext.feedRepository.getFeeds();
                appContext.feedCache.feedList = feedList;
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }

                // Each feed is matched to the first metadata entry with the same Guid. Delete
                // permissions in this class read from this cache.
                if (appContext.feedCache.metadataFeeds == null) {
                    appContext.feedCache.metadataFeeds = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedCache.metadataFeeds.clear();
                }

                if (feedList != null) {
                    for (Feed feed : feedList) {
                        feedsById.put(feed.getFeedId(), feed);

                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeeds.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                // Publishes the feed map to the shared cache; the Preview branch below adds its
                // feed to that shared map.
                appContext.feedCache.feedsById = feedsById;

                switch (displayType) {
                    case Module:
                    case Media:
                        items = appContext.feedRepository.getFeedItemsByModule(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case Search:
                        items = appContext.feedRepository.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0);
                        break;
                    case All:
                        items = appContext.feedRepository.getAllFeedItems(pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.queryFeedItems(module, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedGroup:
                        FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if(feedGroupData != null && feedGroupData.feeds != null && feedGroupData.feeds.size() > 0) {
                            items = appContext.feedRepository.getFeedItemsByGroup(feedGroupData, pageSize * (pageIndex + 1), 0);
                        }
                        break;
                    case Download:
                        items = appContext.feedRepository.getFeedItemsByWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedFeedIdList(), pageSize * (pageIndex + 1), 0);
                        break;
                    case Preview:
                        // Preview tries the RSS parser, then Atom and RDF whenever the previous
                        // result is null or Failed, and marks the feed type of the first success.
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {
                            FeedParseResult feedParseResult = null;
                            RssFeedParser rssFeedParser = new RssFeedParser(appContext);
                            feedParseResult = rssFeedParser.parse(feed);
                            if (feedParseResult != null && feedParseResult.getStatus() == FeedParseResult.ParseStatus.Success) {
                                feedParseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (feedParseResult == null || feedParseResult.getStatus() == FeedParseResult.ParseStatus.Failed) {
                                AtomFeedParser atomFeedParser = new AtomFeedParser(appContext);
                                feedParseResult = atomFeedParser.parse(feed);
                                if (feedParseResult != null && feedParseResult.getStatus() == FeedParseResult.ParseStatus.Success) {
                                    feedParseResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (feedParseResult == null || feedParseResult.getStatus() == FeedParseResult.ParseStatus.Failed) {
                                RdfFeedParser rdfFeedParser = new RdfFeedParser(appContext);
                                feedParseResult = rdfFeedParser.parse(feed);
                                if (feedParseResult != null && feedParseResult.getStatus() == FeedParseResult.ParseStatus.Success) {
                                    feedParseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            // A null result, a failure, a missing feed or item list, or NoChange
                            // ends the task without rows.
                            if (feedParseResult == null) {
                                return null;
                            } else if (feedParseResult.getStatus() == FeedParseResult.ParseStatus.Failed) {
                                return null;
                            } else if (feedParseResult.getFeed() == null) {
                                return null;
                            } else if (feedParseResult.getFeed().getFeedItems() == null) {
                                return null;
                            } else if (feedParseResult.getStatus() == FeedParseResult.ParseStatus.NoChange) {
                                return null;
                            } else {
                                items = feedParseResult.getFeed().getFeedItems();

                                // Preview rows belong to an in-memory feed with id -1 and get ids
                                // 0, 1, 2 and so on in parse order before being prepared and
                                // saved.
                                module = new Module();
                                Feed previewFeed = new Feed();
                                previewFeed.setFeedId(-1L);
                                previewFeed.setLink(previewLink);
                                previewFeed.setTitle(previewTitle);
                                if(previewImages != null && previewImages.size() > 0) {
                                    previewFeed.setImageLink(previewImages.get(0));
                                }
                                appContext.feedCache.feedsById.put(previewFeed.getFeedId(), previewFeed);
                                long i = 0;
                                for (FeedItem feedItem : items) {
                                    feedItem.setFeed(previewFeed);
                                    feedItem.setFeedItemId(i);
                                    appContext.syncManager.prepareFeedItem(previewFeed, feedItem);
                                    i++;
                                }
                                appContext.syncManager.saveFeedItems(items, false);
                            }
                        } catch (Exception exc) {
                            Logger.logError(exc);
                        }
                        break;
                    default:
                        break;
                }

                // An empty result becomes an empty list, so the leading null added below is its
                // only entry and onPostExecute shows the empty view for a count of 1.
                if (items == null) items = new ArrayList<FeedItem>();
                itemCount = items.size();
                if(items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Clears every row's flag before display.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }
                if(!appContext.isAdFree) {
                    insertPlaceholders(items, false,false);
                }
                // The leading null at index 0 comes after the placeholders and shifts all of them
                // down by one.
                items.add(0, null);
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                endRefreshIndicator();
                if (!(getParentFragment() instanceof FeedPagerFragment)) {
                    updateTitle();
                }
                // An attached adapter gets the new rows in place. Otherwise, on the first load or
                // after showSortDialog cleared it, setupLayout builds a new adapter and manager.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.replaceItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }
                // A count of 1 is only the leading null, so there are no articles and the empty
                // view is shown.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            // Cleared at the end so reloadItems can start the next reload.
            reloadTask = null;
        }
    }

    /**
     * Re-reads the rows already in the adapter and copies changed fields such as read, starred or
     * progress into the existing objects, which avoids a full reload and keeps the scroll position
     * after a pause.
     */
    public class RefreshItemStatesTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            beginRefreshIndicatorDelay();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                items = appContext.feedRepository.reloadFeedItems(adapter.getItems());
                itemsById = new Hashtable<Long, FeedItem>();
                // Indexes the fresh rows by id so that each adapter row finds its current version
                // with one lookup.
                for(FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(),item);
                }
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if(item == null) continue;
                    if (item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                        continue;
                    }
                    FeedItem current = itemsById.get(item.getFeedItemId());
                    if(current == null) {
                        continue;
                    }
                    // Copies fields only when compare reports a difference, and records that in
                    // changed so onPostExecute redraws only when needed.
                    if(!current.compare(item, appContext)) {
                        item.applyChange(current);
                        changed = true;
                    }
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                endRefreshIndicator();
                if (!(getParentFragment() instanceof FeedPagerFragment)) {
                    updateTitle();
                }
                if (adapter != null && recyclerView.getAdapter() != null) {
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Called without forcing, so it only builds a layout manager if none is attached.
                setupLayout(false, null, false, false);
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            refreshItemStatesTask = null;
        }
    }

    /**
     * Shows the sort choices with the current one checked. A choice is saved and the adapter is
     * dropped, so the next reload builds a new one; with no adapter, pageSize falls back to 50.
     */
    public final void showSortDialog() {
        try {
            final CharSequence[] dialogList = getResources().getTextArray(R.array.sortarticleby_entries);
            final int itemSelected = appContext.settings.getSortOrder();
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    appContext.settings.setSortOrder(which);
                    adapter = null;
                    recyclerView.setAdapter(null);
                    reloadItems();
                    di.dismiss();
                }
            };
            new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(dialogList, itemSelected, listener)
                    .show();

        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Opens the module that owns the pressed article's feed. This field shadows the fragment's
     * module and holds only the module found.
     */
    public class OpenChannelTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        public Module module;

        public OpenChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                beginRefreshIndicatorDelay();
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = adapter.getItem(position);
                if (item == null || item.getFeed() == null) return null;
                // Looks the feed up in feedsById to get its module id, then loads that module from
                // the repository.
                Feed dbFeed = feedsById.get(item.getFeed().getFeedId());
                if (dbFeed != null) {
                    module = appContext.feedRepository.getModuleById(dbFeed.getModuleId());
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // Nothing happens when the feed or its module cannot be found.
                if (module == null) return;
                mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
    }

    /**
     * Deletes or restores a set of articles. Without a list it collects the current view's rows
     * itself, at most 50000; with a list, as in the undo action, it uses that list directly.
     */
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> deleteList;
        public int deletedCount = 0;
        public final boolean isDelete;
        public List<FeedItem> items;
        public boolean onlyRead;
        public boolean hasList;

        public DeleteAllTask(List<FeedItem> items, boolean isDelete, boolean onlyRead) {
            this.isDelete = isDelete;
            // hasList records whether the rows were passed in; only a task built without a list
            // runs the query and the filters below.
            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                hasList = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                hasList = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                beginRefreshIndicatorDelay();
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if(!hasList) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            deleteList = appContext.feedRepository.getFeedItemsByModule(moduleId, 50000, 0);
                            break;
                        case Search:
                            deleteList = appContext.feedRepository.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case All:
                            deleteList = appContext.feedRepository.getAllFeedItems(50000, 0);
                            break;
                        case FeedQuery:
                            deleteList = appContext.feedCache.queryFeedItems(module, 50000, 0);
                            break;
                        case FeedGroup:
                            FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if(feedGroupData != null && feedGroupData.feeds != null && feedGroupData.feeds.size() > 0) {
                                deleteList = appContext.feedRepository.getFeedItemsByGroup(feedGroupData, 50000, 0);
                            }
                            break;
                        case Download:
                            deleteList = appContext.feedRepository.getFeedItemsByWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedFeedIdList(), 50000, 0);
                            break;
                        default:
                            break;
                    }
                    // Unread rows are skipped when only read items are to be deleted, starred rows
                    // are skipped in every case, and so are feeds whose metadata forbids deletion.
                    for (FeedItem item : deleteList) {
                        if (onlyRead && !item.getIsRead()) {
                            continue;
                        }
                        if (item.getIsStar()) {
                            continue;
                        }
                        MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
                        if (metadataFeed != null && !metadataFeed.IsAllowDelete) {
                            continue;
                        }
                        items.add(item);
                    }
                }
                if (items != null) {
                    // deleteItems returns the count shown in the snackbar.
                    deletedCount = appContext.feedRepository.deleteItems(items, isDelete);
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                if (isDelete) {
                    reloadItems();
                    endRefreshIndicator();
                    mainActivity.refreshNavigation();
                    Snackbar snackbar = Snackbar
                            .make(getActivity().findViewById(R.id.main_coordinator_layout),
                                    deletedCount + " " + getResources().getString(R.string.deleted),
                                    6000);
                    appContext.themeManager.applySnackbarStyle(snackbar);
                    // Undo passes the same list back with isDelete false. That task has a list, so
                    // it skips the query and only reloads when it finishes.
                    snackbar.setAction(R.string.undo, view -> new DeleteAllTask(items,false, onlyRead).execute());
                    snackbar.show();
                    mainActivity.refreshAds();
                } else {
                    reloadItems();
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
    }

    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshIndicatorDelay();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read by module id. FeedQuery runs
                // the stored query of the metadata module with the same Guid and stops at the
                // first match. Any other type, or a view without a module, marks only the loaded items.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.feedRepository.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            // The stored query is taken from the first SQL entry whose module id
                            // belongs to the metadata module with this module's Guid; the return
                            // stops both loops at that match.
                            if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.feedRepository.markQueryRead(metadataModuleFeedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    appContext.feedRepository.markItemsRead(adapter.getItems());
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // Reloads so that read states and hidden read items show, and refreshes the
            // navigation, which may show unread counts.
            reloadItems();
            endRefreshIndicator();
            mainActivity.refreshNavigation();
        }
    }

    /**
     * Deletes one article, or restores it when showUndo is false, which is how the undo action
     * runs it again.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {

        public final boolean showUndo;
        public FeedItem item;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshIndicatorDelay();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
                // Feeds without metadata may be deleted; feeds whose metadata forbids deletion are
                // left unchanged.
                if (metadataFeed == null || metadataFeed.IsAllowDelete) {
                    appContext.feedRepository.setDeleted(item, showUndo);
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // After a delete the row leaves the adapter at once and a 6 second undo snackbar
            // appears. After an undo the list reloads 500 ms later to bring the row back.
            if (showUndo) {
                adapter.removeItem(item);
                List<FeedItem> feedItems = adapter.getItems();
                if (appContext.feedCache != null && feedItems != null) {
                    feedItems.remove(item);
                }
                Snackbar snackbar = Snackbar
                        .make(getActivity().findViewById(R.id.main_coordinator_layout),
                                1 + " " + getResources().getString(R.string.deleted),
                                6000);
                appContext.themeManager.applySnackbarStyle(snackbar);
                snackbar.setAction(R.string.undo, view -> new DeleteItemTask(item, false).execute());
                snackbar.show();
                mainActivity.refreshAds();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500);
            }
            endRefreshIndicator();
            mainActivity.refreshNavigation();
        }
    }

    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        /**
         * Flips one article's read state. The item is fetched on the UI thread in onPreExecute, so
         * the background step works on the same object that the adapter shows.
         */
        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshIndicatorDelay();
            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The in-memory flag changes together with the stored one, so adapter.updateItem
                // redraws the new state.
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.feedRepository.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.feedRepository.setRead(item, true);
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            endRefreshIndicator();
            adapter.updateItem(item);
            mainActivity.refreshNavigation();
        }
    }

    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        /**
         * Toggles whether a media article counts as played, using the playback position as the
         * marker.
         */
        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshIndicatorDelay();
            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A position equal to a positive duration means fully played, so it goes back to 0
                // and the item becomes unread: duration 300 with position 300 becomes 0.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.feedRepository.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.feedRepository.setEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    // A known duration marks it played by moving the position to the end and
                    // making it read: duration 300 with position 120 becomes 300.
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.feedRepository.setRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.feedRepository.setRead(item, false);
                        }
                    } else {
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.feedRepository.setRead(item, true);
                        }
                    }
                    // Saves whatever position the branch above chose.
                    appContext.feedRepository.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            endRefreshIndicator();
            adapter.updateItem(item);
            mainActivity.refreshNavigation();
        }
    }

    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        /**
         * Toggles the star on one article, fetched on the UI thread in onPreExecute.
         */
        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshIndicatorDelay();
            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) return null;
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.feedRepository.setStarred(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.feedRepository.setStarred(item.getFeedItemId(), true);
                    // Starring can also mark the article unread when the user setting asks for it;
                    // removing the star never changes the read state.
                    if (appContext.settings.isUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.feedRepository.setRead(item, false);
                    }
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            endRefreshIndicator();
            adapter.updateItem(item);
        }
    }

    /**
     * Deletes every feed of this module, cleans up the repository, and leaves the list through the
     * back stack.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.feedRepository.deleteFeedsByModule(moduleId, false);
            appContext.feedRepository.cleanup();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Sets the toolbar title from the first non-empty source: the search term, then the preview
     * title, then the formatted module name. Nothing changes while searchInfoView is still null,
     * which holds until onResume has looked it up.
     */
    public void updateTitle() {
        try {
            if (searchInfoView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = StringUtils.formatText(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged only when they carry a message.
            if (ex.getMessage() != null)
                Logger.logError(ex);
        }
    }

    /**
     * Creates a fresh receiver for appContext.downloadAction; onPause must unregister it before
     * the next onResume registers another.
     */
    public final void registerDownloadReceiver() {
        downloadReceiver = new DownloadBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.downloadAction);
        getActivity().registerReceiver(downloadReceiver, filter);
    }

    public final void setItemClickListeners() {
        // A tap opens the article reader at that position; a long press opens the bottom-sheet
        // menu and returns true so no tap follows.
        ItemClickSupport.addTo(recyclerView)
                .setOnItemClickListener((parent, position, v) -> openItem(position));

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((parent, position, v) -> {
            showItemMenu(position);
            return true;
        });
    }

    public final void setupSearchView() {
        // Connects the toolbar search view to the activity's searchable configuration and routes
        // query, close and suggestion events to this fragment.
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    public final void beginRefreshIndicatorDelay() {
        // Shows the spinner only for work that takes longer than 500 ms. A task that ends in 200
        // ms calls endRefreshIndicator, which sets the counter to 0, so the delayed check finds
        // nothing pending.
        pendingRefreshCount++;
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshCount > 0) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        }, 500);
    }

    // Removes old null placeholders if asked, then inserts null placeholder entries at regular intervals
    public final void insertPlaceholders(List<FeedItem> items, boolean reset, boolean appEnd) {
        // reset removes every null, the leading one at index 0 included, which is why callers that
        // reset add it back themselves.
        if(reset) {
            Iterator<FeedItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                FeedItem item = iterator.next();
                if (item == null) {
                    iterator.remove();
                }
            }
        }
        // Works out the column count with the same width thresholds as setupLayout. List layouts
        // keep one placeholder per 10 rows; grid and multi-column card layouts use five rows of
        // their columns, so GRID with 1 base column gives 3 columns and an interval of 15.
        int columnNum = 1;
        int interval = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float widthDp = outMetrics.widthPixels / density;
        if (getActivity() != null) {
            if(widthDp >= 640 + 2 * gridSpacing + 20 ) {
                columnNum = 2;
            }
            if(widthDp >= 960 + 2 * gridSpacing + 20) {
                columnNum = 2;
            }
        }
        if(module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                int baseColumns = columnNum;
                columnNum = baseColumns * 3;
                interval = columnNum * 5;
                if (module.getLayout().equals("TILE")) {
                    columnNum = baseColumns * 2;
                    interval = columnNum * 5;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") ||
                    module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    ||module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnNum = columnNum * 2;
                        interval = columnNum * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnNum = columnNum * 3;
                        interval = columnNum * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columnNum = columnNum * 2;
                        interval = columnNum * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columnNum = columnNum * 3;
                        interval = columnNum * 5;
                    }
                }
            }
        }

        if(appEnd && !reset) {
            // Appending continues the pattern from the adapter's current size. With 56 entries, 1
            // column and interval 10, x = 53 % 11 = 9, so the first null goes at index 1 of the
            // new page.
            int x =  (adapter.getItems().size() - columnNum - 2) % (interval + 1);
            if (items != null) {
                // The i++ step plus the interval step moves interval + 1 each time, which accounts
                // for the null just inserted, so interval real rows stay between placeholders.
                for (int i = interval - x; i <= items.size(); i++, i += interval) {

                    items.add(i, null);
                }
            }
        } else {
            if (items != null) {
                // Non-append case: with 25 rows, 1 column and interval 10, nulls go in at 1, 12
                // and 23, and the loop stops at 34, past the new size of 28.
                for (int i = columnNum; i <= items.size(); i++, i += interval) {

                    items.add(i, null);
                }
            }

        }

    }


    public void reloadItems() {
        try {
            // Starts a reload only when none is running, so repeated triggers such as bottom-sheet
            // changes, broadcasts and menu actions do not queue parallel reloads.
            if (reloadTask == null || reloadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                reloadTask = new ReloadItemsTask();
                reloadTask.execute();
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    public void refreshItemStates() {
        try {
            // Same guard for the state refresh that onResume starts after a pause.
            if (refreshItemStatesTask == null || refreshItemStatesTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                refreshItemStatesTask = new RefreshItemStatesTask();
                refreshItemStatesTask.execute();
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Maps a menu or click position to an adapter index; the two are the same, so placeholders
     * still count as positions.
     */
    public final int selectItem(int position) {
        return position;
    }
}
