/*
 * Runs MainActivity under Robolectric against the stub server. It checks what each module type
 * lists after the first sync, then search, a feed preview from a view intent, paging,
 * pull-to-refresh, hide-read, sorting, delete-all-read with undo, and the three XML parsers.
 * launch waits until no sync task is left. loaded then forces one more reload so the list reflects
 * what the database holds. Each test builds a fresh activity.
 */
package com.zambia.news.latest;

import static com.zambia.news.latest.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.feed.context.enums.DisplayType;
import app.feed.parser.xml.AtomFeedParser;
import app.feed.parser.xml.FeedParseResult.ParseStatus;
import app.feed.parser.xml.RdfFeedParser;
import app.feed.parser.xml.RssFeedParser;
import app.feed.ui.FeedArticleListFragment;
import stubs.StubServer;

/** Feed data and sync: FeedArticleListFragment in MainActivity over the database, parsers and stub server. */
@RunWith(RobolectricTestRunner.class)
public class FeedDataTest {
    MainActivity activity;
    ApplicationContext app;

    @Before
    public void startServer() {
        // Each test needs the stub server running before its activity starts syncing.
        StubServer.ensureStarted();
    }

    FeedArticleListFragment content() {
        return (FeedArticleListFragment) TestUtil.content(activity);
    }

    /** Launches, waits for the first sync and returns the list as loaded after it. */
    FeedArticleListFragment launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        app = (ApplicationContext) activity.getApplicationContext();
        waitFor(() -> app.getSyncTaskCount() == 0);
        return loaded();
    }

    FeedArticleListFragment loaded() {
        // Waits out any reload the fragment started itself, then starts one more and waits for it.
        // This way the list shows the database after the sync.
        waitFor(() -> content().adapter != null && content().reloadTask == null);
        content().reloadItems();
        waitFor(() -> content().reloadTask == null);
        return content();
    }

    FeedArticleListFragment open(String type) {
        // Takes the first module of the given type; get throws if there is none.
        Module module = app.feedRepository.getModules().stream().filter(m -> m.getType().equals(type)).findFirst().get();
        activity.openModule(type, module.getModuleId(), module.getGuid(), true, true);
        // Waits until the content fragment is the one for this module id.
        waitFor(() -> module.getModuleId().equals(content().moduleId));
        return loaded();
    }

    static List<FeedItem> items(FeedArticleListFragment f) {
        // Null adapter entries are dropped, so only real items are compared.
        return f.adapter.getItems().stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    static Set<String> feeds(List<FeedItem> items) {
        // A set of feed guids, so tests compare which feeds appear regardless of item count or
        // order.
        return items.stream().map(item -> item.getFeed().getGuid()).collect(Collectors.toSet());
    }

    static int position(FeedArticleListFragment f, Predicate<FeedItem> test) {
        int i = 0;
        while (f.adapter.getItem(i) == null || !test.test(f.adapter.getItem(i))) i++;
        return i;
    }

    FeedItem stored(FeedItem item) {
        // Reads the item again from the database, so flags set through the UI are checked as
        // stored.
        return app.feedRepository.reloadFeedItems(List.of(item)).get(0);
    }

    int storedCount() {
        // Counts the stored items in one page of up to 10000.
        return app.feedRepository.getAllFeedItems(10000, 0).size();
    }

    static void layout(RecyclerView view) {
        // An exact 800 by 800 measure and layout makes the RecyclerView bind view holders for its
        // visible rows.
        int spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 800, 800);
    }

    static void menu(FeedArticleListFragment f, int id) {
        // Drives the options-menu handler directly with a fake item that carries only the id.
        f.onOptionsItemSelected(new RoboMenuItem(id));
    }

    static List<FeedItem> sortBy(FeedArticleListFragment f, int order) {
        menu(f, R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, order, order);
        waitFor(() -> f.adapter != null && f.reloadTask == null);
        return items(f);
    }

    @Test
    public void allListsTheItemsOfEveryFeed() {
        FeedArticleListFragment f = launch(null);
        assertEquals(DisplayType.All, f.displayType);
        // All covers every feed, the podcast feed included.
        assertEquals(Set.of("feed-rss", "feed-atom", "feed-rdf", "feed-podcast"), feeds(items(f)));
    }

    @Test
    public void feedModuleListsItsOwnFeeds() {
        launch(null);
        FeedArticleListFragment f = open("Feed");
        assertEquals(DisplayType.Module, f.displayType);
        // The Feed module shows only two of the four feeds.
        assertEquals(Set.of("feed-rss", "feed-atom"), feeds(items(f)));
    }

    @Test
    public void mediaListsEpisodesWithTheirEnclosure() {
        launch(null);
        FeedArticleListFragment f = open("Media");
        assertEquals(DisplayType.Media, f.displayType);
        for (FeedItem item : items(f)) {
            // Every episode's enclosure points at the same sample file on the stub server, told
            // apart by the episode parameter.
            assertTrue(item.getMediaUrl().startsWith(StubServer.BASE_URL + "/media/sample.mp3?episode="));
            assertEquals("audio/mpeg", item.getEnclosureType());
            assertEquals(Long.valueOf(16263), item.getEnclosureLength());
            assertEquals(Integer.valueOf(1), item.getEnclosureDuration());
        }
    }

    @Test
    public void feedQueryListsTheStarredItems() {
        FeedArticleListFragment all = launch(null);
        // An always-true test picks the first non-null row.
        int position = position(all, item -> true);
        FeedItem item = all.adapter.getItem(position);
        all.toggleStar(position);
        // Waits for the star to reach the database before the query module is opened.
        waitFor(() -> stored(item).getIsStar());
        FeedArticleListFragment f = open("FeedQuery");
        assertEquals(DisplayType.FeedQuery, f.displayType);
        // The query module lists exactly one item, the one just starred.
        assertEquals(1, items(f).size());
        assertEquals(item.getFeedItemId(), items(f).get(0).getFeedItemId());
    }

    @Test
    public void feedGroupListsTheGroupsFeeds() {
        launch(null);
        FeedArticleListFragment f = open("FeedGroup");
        assertEquals(DisplayType.FeedGroup, f.displayType);
        assertEquals(Set.of("feed-rss", "feed-rdf"), feeds(items(f)));
    }

    @Test
    public void searchFromAllListsTheMatches() {
        FeedArticleListFragment all = launch(null);
        // Submitting a search replaces the content fragment, so the test waits for a new one and
        // loads it.
        all.onQueryTextSubmit("copper");
        waitFor(() -> content() != all);
        FeedArticleListFragment f = loaded();
        assertEquals(DisplayType.Search, f.displayType);
        assertEquals("Copper prices lift the markets", items(f).get(0).getTitle());
        // Every match contains the term in its title or description, compared in lower case.
        assertTrue(items(f).stream().allMatch(item -> (item.getTitle() + item.getDescription()).toLowerCase().contains("copper")));
    }

    @Test
    public void viewIntentPreviewsAFeedWithoutStoringIt() {
        FeedArticleListFragment f = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(StubServer.BASE_URL + "/feeds/atom.xml")));
        assertEquals(DisplayType.Preview, f.displayType);
        assertTrue(items(f).stream().anyMatch(item -> item.getTitle().equals("Water supply restored in Kabulonga")));
        // Previewed items belong to a feed with id -1, while every stored item has a positive feed
        // id, so the preview wrote nothing to the database.
        assertTrue(items(f).stream().allMatch(item -> item.getFeed().getFeedId() == -1));
        assertTrue(app.feedRepository.getAllFeedItems(10000, 0).stream().allMatch(item -> item.getFeed().getFeedId() > 0));
    }

    @Test
    public void scrollingLoadsMorePastFifty() {
        FeedArticleListFragment f = launch(null);
        int total = storedCount();
        // More than 60 items are stored, but the first load shows fewer than all of them.
        assertTrue(total > 60 && items(f).size() < total);
        layout(f.recyclerView);
        f.recyclerView.scrollToPosition(f.adapter.getItemCount() - 1);
        // The second layout after jumping to the last row brings the list's end on screen. The
        // wait then expects every stored item to be loaded.
        layout(f.recyclerView);
        waitFor(() -> items(f).size() == total);
        // Distinct ids equal to the total show that no item was loaded twice.
        assertEquals(total, items(f).stream().map(FeedItem::getFeedItemId).distinct().count());
    }

    @Test
    public void pullToRefreshSyncsOnlyTheNewItem() throws Exception {
        FeedArticleListFragment f = launch(null);
        int before = storedCount();
        // Asks the stub's add endpoint for one new RSS entry and keeps the title it answers with.
        String title = new String(new URL(StubServer.BASE_URL + "/feeds/add?feed=rss").openStream().readAllBytes()).trim();
        f.onRefresh();
        // Waits for the sync to finish and for the new item to head the list.
        waitFor(() -> app.getSyncTaskCount() == 0 && !items(f).isEmpty() && title.equals(items(f).get(0).getTitle()));
        // Exactly one more stored item shows the refresh added only the new entry and no
        // duplicates.
        assertEquals(before + 1, storedCount());
    }

    @Test
    public void hideReadAndSortOrderShapeTheList() {
        FeedArticleListFragment f = launch(null);
        int position = position(f, item -> true);
        FeedItem read = f.adapter.getItem(position);
        layout(f.recyclerView);
        // Clicking the row marks the item read in the database, as the next line checks.
        f.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(stored(read).getIsRead());
        menu(f, R.id.menu_hide_read);
        waitFor(() -> f.reloadTask == null);
        assertFalse(items(f).stream().anyMatch(item -> item.getFeedItemId().equals(read.getFeedItemId())));
        menu(f, R.id.menu_show_read);
        waitFor(() -> f.reloadTask == null);
        // Showing read items again puts the read item back at its old position.
        assertEquals(read.getFeedItemId(), f.adapter.getItem(position).getFeedItemId());

        List<FeedItem> oldest = sortBy(f, 1);
        for (int i = 1; i < oldest.size(); i++) {
            // Oldest first: no date comes before the one above it.
            assertFalse(oldest.get(i).getPubDate().before(oldest.get(i - 1).getPubDate()));
        }
        List<FeedItem> byTitle = sortBy(f, 2);
        for (int i = 1; i < byTitle.size(); i++) {
            // By title: ascending, ignoring case.
            assertTrue(byTitle.get(i - 1).getTitle().compareToIgnoreCase(byTitle.get(i).getTitle()) <= 0);
        }
    }

    @Test
    public void deleteAllReadSparesStarredAndProtectedAndUndoes() {
        launch(null);
        FeedArticleListFragment f = open("FeedGroup");
        Long groupId = f.moduleId;
        // The starred item comes from the RSS feed, so it sits among items that would otherwise be
        // deleted.
        int position = position(f, item -> item.getFeed().getGuid().equals("feed-rss"));
        FeedItem starred = f.adapter.getItem(position);
        f.toggleStar(position);
        waitFor(() -> stored(starred).getIsStar());
        menu(f, R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<FeedItem> group = app.feedRepository.getFeedItemsByModule(groupId, 10000, 0);
        // Every group item must be stored as read before delete-all-read runs.
        waitFor(() -> app.feedRepository.reloadFeedItems(group).stream().allMatch(FeedItem::getIsRead));
        // Every RSS item counts except the starred one. RDF items stay, as the check below shows.
        // For example, 10 RSS items give 9.
        long deletable = group.stream().filter(item -> item.getFeed().getGuid().equals("feed-rss")).count() - 1;

        menu(f, R.id.menu_deleteallread);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        // The snackbar reports the number of deleted items.
        assertEquals(deletable + " deleted", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertTrue(app.feedRepository.getFeedItemsByModule(groupId, 10000, 0).stream().allMatch(item -> item.getIsStar() || item.getFeed().getGuid().equals("feed-rdf")));

        // The snackbar's undo restores every deleted item, bringing the group back to its former
        // size.
        activity.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> app.feedRepository.getFeedItemsByModule(groupId, 10000, 0).size() == group.size());
    }

    @Test
    public void parsersTellFormatsApartAndSeeNoChange() {
        ApplicationContext context = (ApplicationContext) RuntimeEnvironment.getApplication();
        Feed atom = new Feed();
        atom.setLink(StubServer.BASE_URL + "/feeds/atom.xml");
        // Each parser fails on a document in another format, so exactly one parser succeeds per
        // format.
        assertEquals(ParseStatus.Failed, new RssFeedParser(context).parse(atom).getStatus());
        assertEquals(ParseStatus.Failed, new RdfFeedParser(context).parse(atom).getStatus());
        assertEquals(ParseStatus.Success, new AtomFeedParser(context).parse(atom).getStatus());
        assertFalse(atom.getFeedItems().isEmpty());
        assertTrue(atom.getFeedItems().stream().anyMatch(item -> "City Council".equals(item.getAuthor())));
        // Parsing the same unchanged feed again reports NoChange.
        assertEquals(ParseStatus.NoChange, new AtomFeedParser(context).parse(atom).getStatus());
        atom.setETag(null);
        // The result stays NoChange with the ETag cleared, so detecting the unchanged feed does
        // not rest only on the ETag.
        assertEquals(ParseStatus.NoChange, new AtomFeedParser(context).parse(atom).getStatus());

        Feed rdf = new Feed();
        rdf.setLink(StubServer.BASE_URL + "/feeds/rdf.xml");
        assertEquals(ParseStatus.Failed, new RssFeedParser(context).parse(rdf).getStatus());
        assertEquals(ParseStatus.Failed, new AtomFeedParser(context).parse(rdf).getStatus());
        assertEquals(ParseStatus.Success, new RdfFeedParser(context).parse(rdf).getStatus());
        rdf.setLink(StubServer.BASE_URL + "/feeds/missing.xml");
        // A missing URL makes the parser report Failed instead of throwing.
        assertEquals(ParseStatus.Failed, new RdfFeedParser(context).parse(rdf).getStatus());
    }
}
