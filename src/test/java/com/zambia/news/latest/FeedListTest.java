/*
 * Robolectric tests that drive MainActivity's feed article list through its options menu, its
 * layout picker, the long-press item sheet, search and scrolling. Each check compares what the
 * RecyclerView and its adapter show with what the repository has stored. The helpers call f()
 * again on every use, because opening a module, searching or restarting replaces the content
 * fragment. Actions go through select, pick and act. Results are awaited with waitFor conditions
 * on reload tasks, dialogs or stored flags. The shared menu field is written by sheet() and read
 * by act(), so the sheet must be opened before its rows are clicked.
 */
package com.zambia.news.latest;

import static com.zambia.news.latest.TestUtil.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import app.core.task.BackgroundTask;
import app.feed.context.enums.DisplayType;
import app.feed.ui.*;
import app.feed.widget.BottomSheetMenuView;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.view.observablescrollview.ScrollState;
import java.time.Duration;
import java.util.*;
import java.util.function.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import stubs.StubServer;

/** The feed list screen, used through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class FeedListTest {
    /**
     * Replaced by launch(), so after a restart these point at the new activity and its
     * application.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ApplicationContext app;
    /**
     * The bottom sheet menu most recently opened by sheet(); act() clicks its children by index.
     */
    BottomSheetMenuView menu;

    /**
     * The stub server must be running before the activity starts. Waiting until the app reports
     * zero sync tasks keeps a background sync from changing list contents while a test is already
     * asserting on them.
     */
    @Before
    public void start() {
        StubServer.ensureStarted();
        launch();
        waitFor(() -> app.getSyncTaskCount() == 0);
    }

    void launch() {
        // setup() drives the activity through create, start and resume, so the content fragment
        // exists once this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (ApplicationContext) activity.getApplication();
    }

    FeedArticleListFragment f() {
        // Not cached in a field: the fragment is swapped whenever the displayed list changes.
        return (FeedArticleListFragment) TestUtil.content(activity);
    }

    FeedArticleListFragment list(Object old) {
        // The f() != old check lets a caller wait for the fragment that replaces a known one; with
        // null, any fragment passes. More than one child means at least one row past position 0 is
        // laid out, so row lookups and item reads have data.
        waitFor(() -> f() != old && f().isResumed() && f().adapter != null && f().reloadTask == null && f().recyclerView.getChildCount() > 1);
        return f();
    }

    FeedArticleListFragment open(String type) {
        // get() throws if no module has the given type, so a missing module fails the test here.
        var m = app.feedRepository.getModules().stream().filter(module -> module.getType().equals(type)).findFirst().get();
        activity.openModule(type, m.getModuleId(), m.getGuid(), true, true);
        // Waits first for the fragment to show the requested module, then, through list(null), for
        // that fragment to finish loading.
        waitFor(() -> m.getModuleId().equals(f().moduleId));
        return list(null);
    }

    int id(String name, String type) {
        // Resolves ids by resource name, so select("layout") looks up R.id.menu_layout; an unknown
        // name yields 0.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    void select(String menu) {
        // Calls the fragment's handler directly with a fake item instead of clicking the toolbar.
        f().onOptionsItemSelected(new RoboMenuItem(id("menu_" + menu, "id")));
        // The condition is already true, so this call does only what a single pass of waitFor
        // does; no state is checked.
        waitFor(() -> true);
    }

    AlertDialog alert() {
        waitFor(() -> getLatestDialog() instanceof AlertDialog && getLatestDialog().isShowing());
        return (AlertDialog) getLatestDialog();
    }

    void pick(int which) {
        // Passes the index as both the position and the id of the clicked list row.
        alert().getListView().performItemClick(null, which, which);
        waitFor(() -> true);
    }

    void undo(BooleanSupplier deleted) {
        // Clicks the snackbar's undo only after the reload has ended and the caller's deletion
        // check holds, so the undo acts on the completed delete.
        waitFor(() -> f().reloadTask == null && deleted.getAsBoolean() && activity.findViewById(R.id.snackbar_action) != null);
        activity.findViewById(R.id.snackbar_action).performClick();
        // Advances the main looper's clock by one second so that work posted by the undo runs
        // before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    List<FeedItem> items() {
        // The adapter can hold null placeholders between pages, as the view type test shows, and
        // they are dropped here.
        return f().adapter.getItems().stream().filter(Objects::nonNull).toList();
    }

    FeedItem first(Predicate<FeedItem> test) {
        return items().stream().filter(test).findFirst().get();
    }

    View row(FeedItem item) {
        var list = f().recyclerView;
        // Scrolls so the row gets bound. indexOf is computed again on each use, because a reload
        // can move the item.
        list.scrollToPosition(f().adapter.indexOf(item));
        waitFor(() -> list.findViewHolderForAdapterPosition(f().adapter.indexOf(item)) != null);
        return list.findViewHolderForAdapterPosition(f().adapter.indexOf(item)).itemView;
    }

    FeedItem stored(FeedItem item) {
        // Reads the item back from the repository, so checks see the stored flags and not the
        // adapter's copy.
        return app.feedRepository.reloadFeedItems(List.of(item)).get(0);
    }

    boolean deletable(FeedItem item) {
        // Whether deletion is allowed depends on the item's feed and comes from the cached feed
        // metadata.
        return app.feedCache.metadataFeeds.get(item.getFeed().getFeedId()).IsAllowDelete;
    }

    List<String> sheet(FeedItem item) {
        // The previously shown dialog is kept so the wait accepts only a dialog opened by this
        // long click.
        Object before = getLatestDialog();
        row(item).performLongClick();
        waitFor(() -> getLatestDialog() != before && getLatestDialog().isShowing());
        // The menu view is the first child of the bottom sheet container; it is kept in the field
        // for act().
        menu = (BottomSheetMenuView) ((ViewGroup) getLatestDialog().findViewById(R.id.design_bottom_sheet)).getChildAt(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) labels.add(((TextView) menu.getChildAt(i).findViewById(R.id.feeditem_menu_title)).getText().toString());
        return labels;
    }

    void act(FeedItem item, String action) {
        // Maps an action key such as toggle_star to its action_ string and finds that label in the
        // sheet. An absent action gives -1, and getChildAt(-1) returns null, so the click then
        // throws.
        int index = sheet(item).indexOf(labels(action).get(0));
        menu.getChildAt(index).performClick();
        waitFor(() -> true);
    }

    List<String> labels(String actions) {
        // Accepts several space-separated action keys and returns their labels in the same order.
        return Arrays.stream(actions.split(" ")).map(a -> activity.getString(id("action_" + a, "string"))).toList();
    }

    GridLayoutManager grid() {
        return (GridLayoutManager) f().recyclerView.getLayoutManager();
    }

    @Test
    public void everyPickedLayoutSpansAndRotation() {
        var f = open("Feed");
        String[] layouts = LayoutPickerDialogFragment.LAYOUTS;
        for (int i = 0; i < layouts.length; i++) {
            select("layout");
            pick(i);
            // Names matching GRID.* or ending in _X3 expect 3 columns, TILE or names ending in _X2
            // expect 2, and all others expect 1.
            int columns = layouts[i].matches("GRID.*|.*_X3") ? 3 : layouts[i].matches("TILE|.*_X2") ? 2 : 1;
            var spans = grid().getSpanSizeLookup();
            // For 3 columns, the span count and the spans of positions 0 and 4 must be 3, while
            // position 1 must take 1. Position columns + 1 is the first full-width row after the
            // first run of single cells.
            assertEquals(layouts[i], List.of(columns, columns, 1, columns), List.of(grid().getSpanCount(), spans.getSpanSize(0), spans.getSpanSize(1), spans.getSpanSize(columns + 1)));
            var item = items().get(0);
            assertEquals(layouts[i], item.getTitle().trim(), ((TextView) row(item).findViewById(R.id.feeditem_title)).getText().toString());
        }
        // The last picked layout stays in effect; after rotating to landscape its grid must have 4
        // spans.
        RuntimeEnvironment.setQualifiers("+land");
        f.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(4, grid().getSpanCount());
    }

    @Test
    public void loadMoreAfterRotationSkipsNoArticle() {
        var module = app.feedRepository.getModules().stream().filter(m -> m.getType().equals("Feed")).findFirst().get();
        var feed = app.feedRepository.getFeeds().stream().filter(x -> module.getModuleId().equals(x.getModuleId())).findFirst().get();
        List<FeedItem> older = new ArrayList<>();
        for (int i = 0; i < 110; i++) {
            var item = new FeedItem();
            item.setTitle("Older story " + i);
            item.setLink(StubServer.BASE_URL + "/older/" + i);
            // Item i is published 200 - i days after the epoch, since 86400000 ms is one day.
            // Later items are therefore older, and the 110 of them need more than the first page.
            item.setPubDate(new Date(86400000L * (200 - i)));
            app.syncManager.prepareFeedItem(feed, item);
            older.add(item);
        }
        app.syncManager.saveFeedItems(older, true);
        var f = open("Feed");
        // Each pass scrolls to the end and waits until the item count grows, so two more pages are
        // loaded before the rotation.
        for (int page = 0; page < 2; page++) {
            int count = f.adapter.getItemCount();
            f.recyclerView.scrollToPosition(count - 1);
            waitFor(() -> f.adapter.getItemCount() > count);
        }
        RuntimeEnvironment.setQualifiers("+land");
        f.onConfigurationChanged(activity.getResources().getConfiguration());
        f.recyclerView.scrollToPosition(f.adapter.getItemCount() - 1);
        // After the rotation, scrolling to the end must load up to the end of the data. The
        // finished task status shows that the last load has completed.
        waitFor(() -> f.endOfData && f.loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        var stored = app.feedRepository.getFeedItemsByModule(module.getModuleId(), 1000, 0);
        // Up to 1000 stored items of the module must match the shown titles in the same order, so
        // no article is skipped or repeated across pages.
        assertEquals(stored.stream().map(FeedItem::getTitle).toList(), items().stream().map(FeedItem::getTitle).toList());
    }

    @Test
    public void pickedLayoutSurvivesRestartNotSearchFromAll() {
        open("Feed");
        select("layout");
        // Picking index 10 must set GRID on the module, as the next assertion requires.
        pick(10);
        assertEquals("GRID", app.feedRepository.getModuleById(f().moduleId).getLayout());
        // The restarted activity opens a new list, which list(null) waits for.
        launch();
        var all = list(null);
        all.onQueryTextSubmit("a");
        // list(all) waits for the fragment that replaced the all-items list after the search.
        assertEquals(DisplayType.Search, list(all).displayType);
        select("layout");
        pick(12);
        // A layout picked while searching must not be stored on any module.
        assertTrue(app.feedRepository.getModules().stream().noneMatch(m -> "TILE".equals(m.getLayout())));
        // After the restart the Feed module still uses GRID: its row view type is the classic
        // simple grid item and it has 3 spans.
        assertEquals(R.layout.feeditem_grid_item_classic_simple, open("Feed").adapter.getItemViewType(1));
        assertEquals(3, grid().getSpanCount());
    }

    @Test
    public void previewPicksGridForItsOwnList() {
        // Starting with an ACTION_VIEW intent for the stub server's RSS address opens a preview
        // list instead of the module list.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(StubServer.BASE_URL + "/feeds/rss.xml"))).setup().get();
        assertEquals(DisplayType.Preview, list(null).displayType);
        var titles = items().stream().map(FeedItem::getTitle).toList();
        select("layout");
        pick(10);
        assertEquals(List.of(3, R.layout.feeditem_grid_item_classic_simple), List.of(grid().getSpanCount(), f().adapter.getItemViewType(1)));
        // Switching the layout must keep the same items in the same order.
        assertEquals(titles, items().stream().map(FeedItem::getTitle).toList());
    }

    @Test
    public void itemSheetHidesForbiddenAndActs() {
        var f = open("FeedGroup");
        // Picks one deletable and one non-deletable item, so the two sheets differ only by the
        // delete row.
        var item = first(this::deletable);
        assertEquals(labels("toggle_star toggle_read goto_channel"), sheet(first(i -> !deletable(i))));
        assertEquals(labels("toggle_star toggle_read goto_channel delete"), sheet(item));
        act(item, "toggle_star");
        waitFor(() -> stored(item).getIsStar() && row(item).findViewById(R.id.feeditem_star).getVisibility() == View.VISIBLE);
        act(item, "toggle_read");
        waitFor(() -> stored(item).getIsRead());
        act(item, "delete");
        // The undo must wait until the item has left the adapter and is stored as deleted.
        undo(() -> f.adapter.indexOf(item) == -1 && stored(item).getIsDeleted());
        // After the undo the item is back in the list, at an index past 0.
        waitFor(() -> f.reloadTask == null && f.adapter.indexOf(item) > 0);
        act(item, "goto_channel");
        // The channel is the module that owns the item's feed, taken from the fragment's feedsById
        // map.
        Long channel = f.feedsById.get(item.getFeed().getFeedId()).getModuleId();
        waitFor(() -> f().displayType == DisplayType.Module && channel.equals(f().moduleId));
        // Position 1 of the Media list is an episode, whose sheet adds toggle_played and
        // download_media.
        var episode = open("Media").adapter.getItem(1);
        assertEquals(labels("toggle_star toggle_read toggle_played delete download_media"), sheet(episode));
        act(episode, "toggle_played");
        waitFor(() -> stored(episode).getIsRead());
        // Turning both metadata switches off must remove delete and download_media from the
        // episode's sheet.
        app.metadata.MetadataSetting.IsAllowDelete = app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertEquals(labels("toggle_star toggle_read toggle_played"), sheet(episode));
    }

    @Test
    public void optionsMenuActsAndMetadataHides() {
        var f = open("Feed");
        var read = f.adapter.getItem(1);
        // Item 1 becomes read and item 3 becomes starred, so the delete-all-read and delete-all
        // commands remove different sets.
        app.feedRepository.setRead(read, true);
        app.feedRepository.setStarred(f.adapter.getItem(3).getFeedItemId(), true);
        for (String menu : List.of("deleteallread", "delete_all")) {
            select(menu);
            getLatestDialog().findViewById(R.id.confirm_button).performClick();
            // The two comparisons are compared with each other: after delete_all exactly one item
            // must remain, and after deleteallread the count must not be one. In both cases the
            // read item must be gone before the undo.
            undo(() -> f.adapter.indexOf(read) == -1 && items().size() == 1 == menu.equals("delete_all"));
            waitFor(() -> f.reloadTask == null && f.adapter.indexOf(read) > 0 && items().size() > 1);
        }
        select("hide_read");
        assertEquals(-1, list(null).adapter.indexOf(read));
        select("show_read");
        assertTrue(list(null).adapter.indexOf(read) > 0);
        select("sortby");
        pick(2);
        list(null);
        var titles = items().stream().map(FeedItem::getTitle).toList();
        // Sort option 2 must order titles case-insensitively.
        assertEquals(titles.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList(), titles);
        select("mark_all_read");
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> f().reloadTask == null && items().stream().allMatch(FeedItem::getIsRead));
        // With confirmation turned off in preferences, mark_all_read on the Media list acts
        // without a dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IsConfirmEnabled", false).commit();
        open("Media");
        select("mark_all_read");
        waitFor(() -> f().reloadTask == null && items().stream().allMatch(FeedItem::getIsRead));
        var setting = app.metadata.MetadataSetting;
        // Each of the three metadata switches controls one or two of the four toolbar items, which
        // are checked both on and off.
        for (boolean allow : new boolean[]{true, false}) {
            setting.IsAllowHideRead = setting.IsAllowDelete = setting.IsAllowSwitchLayout = allow;
            activity.invalidateOptionsMenu();
            waitFor(() -> true);
            for (int id : new int[]{R.id.menu_hide_read, R.id.menu_delete_all, R.id.menu_deleteallread, R.id.menu_layout}) assertEquals(allow, activity.toolbar.getMenu().findItem(id).isVisible());
        }
    }

    @Test
    public void searchSavesSuggestionThatSearches() {
        var all = list(null);
        // Searching for the first word of a shown title makes sure the search has a term to save.
        String term = items().get(0).getTitle().split(" ")[0];
        all.onQueryTextSubmit(term);
        var search = list(all);
        assertEquals(DisplayType.Search, search.displayType);
        var uri = android.net.Uri.parse("content://" + activity.getPackageName() + ".suggestion.provider/search_suggest_query");
        // A one-element array lets the waitFor lambda assign the cursor while the test still reads
        // it later.
        var cursor = new android.database.Cursor[1];
        // Polls the app's suggestion provider until a row is returned for the term.
        waitFor(() -> (cursor[0] = activity.getContentResolver().query(uri, null, " ?", new String[]{term}, null)).moveToFirst());
        assertEquals(term, cursor[0].getString(cursor[0].getColumnIndex("suggest_text_1")));
        // Robolectric's SearchManager has no SearchableInfo: the field gets the provider's suggestions here.
        search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, 0, cursor[0], new String[0], new int[0], 0));
        search.onSuggestionClick(0);
        // Clicking the first suggestion must open a new search list for the same term.
        assertEquals(term, list(search).searchTerm);
    }

    @Test
    public void openArticleMarksReadAndScrollHidesBars() {
        var f = open("Feed");
        var item = first(i -> !i.getIsRead());
        row(item).performClick();
        // Opening an article starts an ACTION_VIEW intent for the item's link and stores the item
        // as read.
        var intent = shadowOf(app).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, item.getLink()), List.of(intent.getAction(), intent.getDataString()));
        assertTrue(stored(item).getIsRead());
        // Pausing and resuming makes the list rebind, so the read row shows a dimmed title.
        controller.pause().resume();
        waitFor(() -> row(item).findViewById(R.id.feeditem_title).getAlpha() < 1f);
        View player = activity.findViewById(R.id.bottom_sheet_frame);
        // An upward scroll end hides the toolbar and the bottom player frame, and a downward one
        // shows both again.
        f.onUpOrCancelMotionEvent(ScrollState.UP);
        assertEquals(List.of(false, View.INVISIBLE), List.of(activity.isToolbarVisible(), player.getVisibility()));
        f.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertEquals(List.of(true, View.VISIBLE), List.of(activity.isToolbarVisible(), player.getVisibility()));
    }

    @Test
    public void viewTypesAndPlaceholderSpacingAfterLoadMore() {
        var f = list(null);
        // The first null placeholder is expected at position 2.
        int firstPage = f.adapter.getItemCount(), placeholder = 2;
        f.recyclerView.scrollToPosition(firstPage - 1);
        waitFor(() -> f.adapter.getItemCount() > firstPage);
        // Position 0 always has view type 0, unlike the article rows.
        assertEquals(0, f.adapter.getItemViewType(0));
        for (int i = 1; i < f.adapter.getItemCount(); i++) {
            var item = f.adapter.getItem(i);
            // Items with three or more images use the three-thumbnail layout.
            boolean three = item != null && item.getImages() != null && item.getImages().size() >= 3;
            int type = item == null ? -1 : three ? R.layout.feeditem_list_item_classic_nice_3thumb : R.layout.feeditem_list_item_classic_nice;
            // A row must be null exactly at the expected placeholder position, and each non-null
            // row must have its layout as view type.
            assertEquals(List.of(i == placeholder, type), List.of(item == null, f.adapter.getItemViewType(i)));
            // Each placeholder moves the next expected one 11 positions on, giving 2, 13, 24 and
            // so on.
            if (item == null) placeholder = i + 11;
        }
        // The last placeholder seen lies past the first page, so spacing continued into the loaded
        // page.
        assertTrue(placeholder > firstPage + 11);
    }
}
