/*
 * Robolectric tests of the forum's sign-in, new-topic and search screens, started from the topic
 * and browse lists inside MainActivity. Each test reaches a list through the module's browse frame
 * and triggers the button, menu item or search query. It then reads the started intent with
 * started() and builds the requested activity from that intent by hand. When the activity is done,
 * the test checks what it stored or showed. The new-topic test also passes the result back to the
 * main activity, so the topic list reloads.
 */
package com.zambia.news.latest;

import static com.zambia.news.latest.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import app.core.task.BackgroundTask;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;
import stubs.StubServer;

/** The forum's sign-in, new-topic and search screens, started as the topic and browse lists start them. */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
    MainActivity main;
    ApplicationContext app;
    /**
     * Stays 0 when no Forum module exists, and started() then compares the module extra with 0.
     */
    long moduleId;

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) main.getApplicationContext();
        for (Module module : app.feedRepository.getModules()) {
            // The loop has no break, so the last Forum module found wins.
            if (module.getType().equals("Forum")) moduleId = module.getModuleId();
        }
    }

    Fragment current() {
        Fragment root = main.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // The forum list sits in a child frame of the content fragment; before that fragment
        // exists this returns null.
        return root == null ? null : root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    ForumBrowseFragment browse() {
        main.openModule("Forum", moduleId, "module-forum", true, true);
        // Waiting for the adapter ensures the browse list has loaded rows to click.
        waitFor(() -> current() instanceof ForumBrowseFragment && ((ForumBrowseFragment) current()).adapter != null);
        return (ForumBrowseFragment) current();
    }

    static void click(ForumBrowseFragment level, String forumId) {
        for (int i = 0; i < level.adapter.getCount(); i++) {
            // The list position is the adapter index plus one, so one row is assumed ahead of the
            // adapter's items. The loop does not stop at a match.
            if (level.adapter.getItem(i).id.equals(forumId)) level.listView.performItemClick(null, i + 1, 0);
        }
    }

    /** The topics of forum f1, reached from the forum root through category c1. */
    ForumTopicFragment topics() {
        ForumBrowseFragment root = browse();
        click(root, "c1");
        // The current() != root check keeps the root fragment from being taken while its
        // replacement is still being added.
        waitFor(() -> current() != root && current() instanceof ForumBrowseFragment && ((ForumBrowseFragment) current()).adapter != null);
        click((ForumBrowseFragment) current(), "f1");
        waitFor(() -> current() instanceof ForumTopicFragment && ((ForumTopicFragment) current()).adapter != null);
        return (ForumTopicFragment) current();
    }

    Intent started(Class<?> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // getLongExtra falls back to 0, so a missing module id fails unless moduleId is itself 0.
        assertEquals(moduleId, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    static boolean done(BackgroundTask<?, ?, ?> task) {
        // A task that has not been created yet counts as not done, so waits keep polling until it
        // exists and finishes.
        return task != null && task.getStatus() == BackgroundTask.TaskStatus.FINISHED;
    }

    @Test
    public void signedOutNewTopicButtonOpensSignIn() {
        ForumTopicFragment list = topics();
        assertFalse(list.module.isLoggedIn());
        list.fab.performClick();
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, started(ForumSignInActivity.class)).setup().get();

        // With empty fields the screen must show its own error and start no sign-in task.
        signIn.signInButton.performClick();
        assertEquals(signIn.getString(R.string.forum_sign_in_empty), signIn.errorView.getText().toString());
        assertNull(signIn.signInTask);

        signIn.userNameView.setText("bob");
        signIn.passwordView.setText("secret");
        signIn.signInButton.performClick();
        // The wrong password reaches the server and fails: the server's message is shown, the
        // screen stays open and no username is stored.
        waitFor(() -> done(signIn.signInTask));
        assertEquals(View.VISIBLE, signIn.errorView.getVisibility());
        assertEquals("Wrong password for bob.", signIn.errorView.getText().toString());
        assertFalse(signIn.isFinishing());
        assertNull(app.accountHelper.getUsername(list.module));

        signIn.passwordView.setText("hunter2");
        signIn.signInButton.performClick();
        // The right password closes the screen and stores both credentials for the module.
        waitFor(signIn::isFinishing);
        assertEquals("bob", app.accountHelper.getUsername(list.module));
        assertEquals("hunter2", app.accountHelper.getPassword(list.module));
        assertTrue(app.forumService.getModule(moduleId).isLoggedIn());

        // Back in the main screen, the drawer as it opens holds the signed-in user's own lists.
        main.openDrawer();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < main.navList.getCount(); i++) rows.add(main.navList.getItemAtPosition(i).toString());
        // Drawer rows are compared with their two-space indent.
        assertTrue(rows.containsAll(List.of("  " + main.getString(R.string.nav_started_by), "  " + main.getString(R.string.nav_replied_by))));
    }

    @Test
    public void signedInNewTopicMenuPostsTopicAndListShowsIt() {
        // Storing credentials before the list opens makes the module count as signed in, so the
        // menu opens the new-topic screen and not sign-in.
        app.accountHelper.save(app.forumService.getModule(moduleId), "alice", "secret");
        ForumTopicFragment list = topics();
        assertTrue(list.module.isLoggedIn());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        Intent request = started(ForumNewTopicActivity.class);
        assertEquals("f1", request.getStringExtra("ARG_FORUM_ID"));
        ForumNewTopicActivity post = Robolectric.buildActivity(ForumNewTopicActivity.class, request).setup().get();

        post.bodyView.setText("Seen at the market today.");
        post.postButton.performClick();
        // A body without a subject is rejected on the screen and starts no task.
        assertEquals(post.getString(R.string.forum_new_topic_empty), post.errorView.getText().toString());
        assertNull(post.postTask);

        // nanoTime makes the subject unique, so a topic posted by an earlier run cannot satisfy
        // the final wait.
        String subject = "Market prices " + System.nanoTime();
        post.subjectView.setText(subject);
        post.postButton.performClick();
        waitFor(post::isFinishing);
        assertEquals(1, shadowOf(post).getResultCode());

        // Passes the new-topic result back to the main activity, which makes the topic list
        // reload.
        shadowOf(main).receiveResult(request, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        waitFor(() -> {
            // The loop runs only once loadTask is done, so an adapter that is still reloading is
            // not searched.
            for (int i = 0; done(list.loadTask) && i < list.adapter.getCount(); i++) {
                if (subject.equals(list.adapter.getItem(i).title)) return true;
            }
            return false;
        });
    }

    @Test
    public void searchFromBrowseListsResultsAndOpensTopic() {
        browse().onQueryTextSubmit("football");
        Intent intent = started(ForumSearchActivity.class);
        assertEquals("football", intent.getStringExtra("ARG_SEARCH_QUERY"));
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        // The search screen hosts its results in a ForumTopicFragment found by this tag.
        ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
        waitFor(() -> done(results.loadTask));
        assertEquals(View.VISIBLE, results.listView.getVisibility());
        assertTrue(results.adapter.getCount() > 0);
        for (int i = 0; i < results.adapter.getCount(); i++) {
            // Every result title must contain the query when compared in lower case.
            assertTrue(results.adapter.getItem(i).title.toLowerCase().contains("football"));
        }

        // Clicking at position headerCount opens the first result, which is adapter index 0.
        results.listView.performItemClick(null, results.headerCount, 0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The opened address is the module's url, then /topic/, then the topic id.
        assertEquals(results.module.url + "/topic/" + results.adapter.getItem(0).topicId, open.getDataString());
    }

    @Test
    public void searchFromTopicListWithoutResultsShowsEmptyText() {
        topics().onQueryTextSubmit("zebra crossing");
        Intent intent = started(ForumSearchActivity.class);
        assertEquals("zebra crossing", intent.getStringExtra("ARG_SEARCH_QUERY"));
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
        waitFor(() -> done(results.loadTask));
        // Without results the list is hidden and the empty view shows the empty_list string.
        assertEquals(View.GONE, results.listView.getVisibility());
        assertEquals(View.VISIBLE, results.emptyView.getVisibility());
        assertEquals(search.getString(R.string.empty_list), results.emptyView.getText().toString());
    }
}
