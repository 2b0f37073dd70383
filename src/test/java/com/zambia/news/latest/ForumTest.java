/*
 * Robolectric tests of the forum module in MainActivity: browsing categories and forums, topic
 * lists in each drawer mode, paging, refresh, subscribing, sharing and opening topics. Every
 * navigation helper returns through next(), which waits until the forum frame holds a different
 * fragment whose load task has finished. Tests therefore always get loaded lists. Sign-in and
 * posting go straight through forumService, so these tests exercise the lists and not the screens.
 */
package com.zambia.news.latest;

import static com.zambia.news.latest.TestUtil.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import app.core.common.types.DisplayMode;
import app.core.model.forum.Forum;
import app.core.model.forum.ForumItem;
import app.core.task.BackgroundTask;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    MainActivity activity;
    ApplicationContext app;
    long moduleId;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.appContext;
        for (Module module : app.feedRepository.getModules()) {
            if (module.getType().equals("Forum")) moduleId = module.getModuleId();
        }
    }

    Fragment current() {
        Fragment root = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // A content fragment that is no longer added has no usable child manager, so null is
        // returned instead.
        return root == null || !root.isAdded() ? null : root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    /** The fragment that replaced previous in the forum frame, once its load finished. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T next(Fragment previous) {
        waitFor(() -> {
            Fragment f = current();
            // Only browse and topic fragments have a load task that is watched; any other fragment
            // gives null and the wait goes on.
            BackgroundTask<?, ?, ?> task = f instanceof ForumBrowseFragment ? ((ForumBrowseFragment) f).loadTask
                    : f instanceof ForumTopicFragment ? ((ForumTopicFragment) f).loadTask : null;
            // With previous null, any loaded fragment is accepted. A fragment shown again after
            // going back passes at once, since its load finished earlier.
            return f != previous && task != null && task.getStatus() == BackgroundTask.TaskStatus.FINISHED;
        });
        return (T) current();
    }

    ForumBrowseFragment openBrowse() {
        activity.openModule("Forum", moduleId, "module-forum", true, true);
        return next(null);
    }

    ForumTopicFragment openList(DisplayMode mode, String user) {
        activity.openForumList(moduleId, mode, user);
        return next(current());
    }

    <T extends Fragment> T click(ListView list, int index, Fragment from) {
        // The list position is the header count plus the adapter index.
        list.performItemClick(null, list.getHeaderViewsCount() + index, 0);
        return next(from);
    }

    static List<String> titles(ForumBrowseFragment browse) {
        return browse.forums.stream().map(f -> f.title).toList();
    }

    static List<ForumItem> items(ForumTopicFragment list) {
        List<ForumItem> items = new ArrayList<>();
        // A list without an adapter gives an empty list.
        for (int i = 0; list.adapter != null && i < list.adapter.getCount(); i++) items.add(list.adapter.getItem(i));
        return items;
    }

    void signIn(String user, String password) throws Exception {
        app.accountHelper.save(app.forumService.getModule(moduleId), user, password);
        // The credentials are saved before the service sign-in, and the test fails unless the
        // server accepts them.
        assertTrue(app.forumService.signIn(moduleId, user, password).succeeded);
    }

    boolean contextItem(ForumTopicFragment list, int menuId, int index) {
        int position = list.headerCount + index;
        // Builds the menu info the list view would give for that row, so the fragment can find the
        // chosen item.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildViewAt(position), position, 0);
        return list.onContextItemSelected(new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    boolean subscribed(String topicId) {
        try {
            return app.forumService.getSubscribedTopics(moduleId, 0, 500).stream().anyMatch(t -> t.topicId.equals(topicId));
        } catch (Exception ex) {
            // The checked exception is turned into an AssertionError so the method can be called
            // inside waitFor conditions.
            throw new AssertionError(ex);
        }
    }

    @Test
    public void browseRootCategoryForumWithSubForumsTopicsAndSecondPage() {
        ForumBrowseFragment root = openBrowse();
        assertEquals(List.of("General", "Community"), titles(root));
        ForumBrowseFragment general = click(root.listView, 0, root);
        assertEquals(List.of("News Talk", "Help"), titles(general));
        ForumBrowseFragment help = click(general.listView, 1, general);
        // A forum with sub-forums opens a browse level that lists its own row first.
        assertEquals(List.of("Help", "Getting Started", "Troubleshooting"), titles(help));
        // Toolbar back pops a level.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            // Clicks every ImageButton in the toolbar, which includes the up button.
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) activity.toolbar.getChildAt(i).performClick();
        }
        // Going back must show the same General fragment again, not a new one.
        assertSame(general, next(help));
        ForumTopicFragment topics = click(general.listView, 0, general);
        assertEquals("f1", topics.forumId);
        List<ForumItem> first = items(topics);
        assertTrue(first.get(0).isAnnouncement);
        assertTrue(first.get(1).isSticky && first.get(2).isSticky);
        // The first page holds 23 topics, beginning with an announcement and two sticky topics.
        assertEquals(23, first.size());

        // Total rows are items plus headers plus one more row. For 23 items and one header the
        // count is 25 and the first visible row is 20, so the last row is on screen.
        int count = topics.adapter.getCount() + topics.headerCount + 1;
        shadowOf(topics.listView).getOnScrollListener().onScroll(topics.listView, count - 5, 5, count);
        waitFor(() -> topics.page == 1 && !topics.loading);
        assertTrue(topics.adapter.getCount() > 23);
        // Loading page 1 appends rows and leaves the earlier ones in place.
        assertEquals(first.get(3), topics.adapter.getItem(3));
    }

    @Test
    public void urlForumOpensTheBrowser() {
        ForumBrowseFragment root = openBrowse();
        ForumBrowseFragment community = click(root.listView, 1, root);
        // Browse rows take one position ahead of the titles list here.
        community.listView.performItemClick(null, 1 + titles(community).indexOf("Website"), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(StubServer.BASE_URL + "/forum/web", intent.getDataString());
    }

    @Test
    public void refreshReloadsForumsByMenuAndTopicsBySwipe() throws Exception {
        ForumBrowseFragment root = openBrowse();
        List<Forum> forums = app.forumService.getModule(moduleId).forums;
        Object adapter = root.adapter;
        root.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> root.adapter != adapter && root.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // The refresh must build a new forum list on the module, not reuse the old one.
        assertTrue(app.forumService.getModule(moduleId).forums != forums);
        assertEquals(List.of("General", "Community"), titles(root));

        ForumBrowseFragment general = click(root.listView, 0, root);
        ForumBrowseFragment parent = click(general.listView, 1, general);
        ForumTopicFragment help = click(parent.listView, 2, parent);
        signIn("bob", "hunter2");
        String subject = "Refresh check " + System.nanoTime();
        // The topic is posted to f22, which must be the forum of the opened list, or the wait
        // after the swipe refresh never ends.
        assertTrue(app.forumService.newTopic(moduleId, "f22", subject, "body").succeeded);
        help.onRefresh();
        waitFor(() -> items(help).stream().anyMatch(i -> subject.equals(i.title)));
    }

    @Test
    public void eachListModeFromTheDrawer() throws Exception {
        signIn("alice", "secret");
        activity.openDrawer();
        int[] labels = {R.string.nav_subscribed, R.string.nav_participated, R.string.nav_unread, R.string.nav_timeline,
                R.string.nav_started_by, R.string.nav_replied_by};
        // Each rule checks the items of the drawer mode at the same index. Subscribed lists may
        // also hold forum rows, and started-by lists only topics by alice.
        List<Predicate<ForumItem>> rules = List.of(i -> i.type == ForumItem.ItemType.Forum || i.isSubscribed, i -> true,
                i -> !i.isRead, i -> true, i -> "alice".equals(i.authorLogin), i -> i.replyCount > 0);
        for (int m = 0; m < labels.length; m++) {
            String label = "  " + activity.getString(labels[m]);
            int position = 0;
            while (!activity.navList.getItemAtPosition(position).toString().equals(label)) position++;
            Fragment before = current();
            activity.navList.performItemClick(null, position, 0);
            ForumTopicFragment list = next(before);
            // The drawer modes are expected in DisplayMode's order, starting at its second value.
            assertEquals(DisplayMode.values()[m + 1], list.displayMode);
            List<ForumItem> items = items(list);
            assertTrue(label, !items.isEmpty() && items.stream().allMatch(rules.get(m)));
        }
    }

    @Test
    public void subscribedForumRowsOpenTopicsOrSubForums() throws Exception {
        signIn("alice", "secret");
        ForumTopicFragment subscribed = openList(DisplayMode.Subscribed, "alice");
        assertEquals("Help", items(subscribed).get(0).name);
        ForumTopicFragment leaf = click(subscribed.listView, 1, subscribed);
        assertEquals(DisplayMode.Browse, leaf.displayMode);
        assertEquals("f21", leaf.forumId);
        // Popping the child back stack returns to a subscribed list, which next(leaf) waits to
        // load.
        leaf.getParentFragment().getChildFragmentManager().popBackStack();
        subscribed = next(leaf);
        ForumBrowseFragment help = click(subscribed.listView, 0, subscribed);
        assertEquals(List.of("Help", "Getting Started", "Troubleshooting"), titles(help));
        // Its own row, listed first, opens its topics (its id is another String than the subscribed row's).
        ForumTopicFragment helpTopics = click(help.listView, 0, help);
        assertEquals("f2", helpTopics.forumId);
    }

    @Test
    public void subscribeAndUnsubscribeATopic() throws Exception {
        signIn("carol", "letmein");
        ForumTopicFragment timeline = openList(DisplayMode.Timeline, null);
        String topicId = timeline.adapter.getItem(0).topicId;
        // Records the starting state, so the test works whether or not carol has already
        // subscribed to the topic.
        boolean was = subscribed(topicId);
        assertTrue(contextItem(timeline, R.id.menu_toggle_subscribe, 0));
        waitFor(() -> subscribed(topicId) != was);
        assertTrue(contextItem(timeline, R.id.menu_toggle_subscribe, 0));
        // A second toggle restores the starting subscription.
        waitFor(() -> subscribed(topicId) == was);
    }

    @Test
    public void shareTextHoldsTitleAndTopicAddress() {
        ForumTopicFragment timeline = openList(DisplayMode.Timeline, null);
        ForumItem item = timeline.adapter.getItem(1);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        int position = timeline.headerCount + 1;
        // The context menu header is the item's title.
        timeline.onCreateContextMenu(menu, timeline.listView, new AdapterView.AdapterContextMenuInfo(timeline.getChildViewAt(position), position, 0));
        assertEquals(item.title, menu.getHeaderTitle());
        assertTrue(contextItem(timeline, R.id.menu_share, 1));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a blank line, then the topic's address on the stub server.
        assertEquals(item.title + "\n\n" + StubServer.BASE_URL + "/forum/topic/" + item.topicId, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openATopicViewsItsAddress() {
        ForumTopicFragment timeline = openList(DisplayMode.Timeline, null);
        // Position headerCount + 2 is adapter item 2.
        timeline.listView.performItemClick(null, timeline.headerCount + 2, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(StubServer.BASE_URL + "/forum/topic/" + timeline.adapter.getItem(2).topicId, intent.getDataString());
    }

    @Test
    public void rootFallsBackToTheParentOfForumsWithoutAKnownParent() {
        List<Forum> forums = new ArrayList<>();
        for (String[] f : new String[][]{{"a", "0"}, {"b", "a"}, {"c", "0"}}) {
            Forum forum = new Forum();
            forum.id = f[0];
            forum.parentId = f[1];
            forum.title = f[0];
            forums.add(forum);
        }
        // Forum a and c have parent 0, which no forum carries as its id, while b sits under a.
        app.forumService.getModule(moduleId).forums = forums;
        ForumBrowseFragment root = openBrowse();
        assertEquals("0", root.forumId);
        // The root level uses parent id 0 and lists only a and c; b stays one level down.
        assertEquals(List.of("a", "c"), titles(root));
    }

    @Test
    public void refusedStartedByShowsTheServerMessage() {
        // No account is signed in, so the server refuses the request. Its message appears as a
        // toast and the list shows its empty view.
        ForumTopicFragment list = openList(DisplayMode.StartedBy, "nobody");
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
    }
}
