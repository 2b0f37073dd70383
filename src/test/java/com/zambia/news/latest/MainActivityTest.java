package com.zambia.news.latest;

import static com.zambia.news.latest.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.feed.context.enums.DisplayType;
import app.feed.ui.FeedArticleListFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startServer() {
        StubServer.ensureStarted();
    }

    public static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    @Test
    public void launchShowsAllArticles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first sync's broadcast reloads the list with the synced items.
        waitFor(() -> content(activity) instanceof FeedArticleListFragment
                && ((FeedArticleListFragment) content(activity)).adapter != null
                && ((FeedArticleListFragment) content(activity)).adapter.getItemCount() > 1);
        assertEquals(DisplayType.All, ((FeedArticleListFragment) content(activity)).displayType);
    }

    @Test
    public void forumModuleOpensBrowser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        Module forum = null;
        for (Module module : appContext.feedRepository.getModules()) {
            if (module.getType().equals("Forum")) forum = module;
        }
        activity.openModule("Forum", forum.getModuleId(), forum.getGuid(), true, true);
        waitFor(() -> content(activity) instanceof ForumBrowseRootFragment
                && content(activity).getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") != null);
        ForumBrowseFragment browse = (ForumBrowseFragment) content(activity).getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
        waitFor(() -> browse.adapter != null);
        assertTrue(browse.adapter.getCount() > 0);
    }
}
