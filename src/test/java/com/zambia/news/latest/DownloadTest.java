/*
 * Drives MainActivity under Robolectric against the stub server to check the podcast download flow
 * end to end. The long-press sheet offers only the actions that fit the download's state. The row
 * shows progress and status text from its polling. Completed downloads appear in the Downloads
 * list. Network access is faked through the shadow ConnectivityManager, so a download waits until
 * network() runs. A separate test checks that scroll directions hide and show the player area
 * without changing the bottom sheet's state.
 */
package com.zambia.news.latest;

import static com.zambia.news.latest.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.ui.FeedArticleListFragment;
import stubs.StubServer;

/** Media downloads of the podcast from the item sheet, their rows, the Downloads view and the player area. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * actions collects only sheet entries with these titles, so other menu items don't affect the
     * comparisons.
     */
    static final List<String> ACTIONS = Arrays.asList("Download media", "Pause download", "Resume download", "Delete download");
    /**
     * FAST is downloaded right away. SLOW is the item whose download must be caught while queued,
     * running and paused.
     */
    static final String FAST = "Episode 3: Farming in the rainy season", SLOW = "Episode 1: Welcome";
    MainActivity activity;
    ApplicationContext app;
    /**
     * Set by actions and read by choose, so choose always acts on the sheet opened by the last
     * actions call.
     */
    ViewGroup menu;

    @Before
    public void start() {
        StubServer.ensureStarted();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplicationContext();
    }

    FeedArticleListFragment list() {
        return (FeedArticleListFragment) TestUtil.content(activity);
    }

    /** Clicks the drawer entry that starts with name and waits for its loaded list. */
    void open(String name) {
        FeedArticleListFragment old = list();
        ListView nav = activity.findViewById(R.id.nav_list);
        for (int i = 0; i < nav.getCount(); i++) {
            if (nav.getItemAtPosition(i).toString().startsWith(name)) nav.performItemClick(null, i, i);
        }
        // Waits for a new fragment instance with an adapter, so the previous list is never
        // mistaken for the opened one.
        waitFor(() -> list() != old && list().adapter != null);
    }

    int position(String title) {
        for (int i = 0; i < list().adapter.getItemCount(); i++) {
            FeedItem item = list().adapter.getItem(i);
            if (item != null && item.getTitle().equals(title)) return i;
        }
        return -1;
    }

    View row(String title) {
        // The row must be laid out, or there is no view holder for the position.
        return list().recyclerView.findViewHolderForAdapterPosition(position(title)).itemView;
    }

    int state(String title) {
        // Reads the state from the tracker by the item's media URL; -1 stands for no download at
        // all.
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(list().adapter.getItem(position(title)).getMediaUrl());
        return download == null ? -1 : download.state;
    }

    /** Long-presses the row and answers the download actions its sheet offers. */
    List<String> actions(String title) {
        row(title).performLongClick();
        // Under design_bottom_sheet, the dialog's first child holds one view per menu entry.
        menu = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet)).getChildAt(0);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            String text = ((TextView) menu.getChildAt(i).findViewById(R.id.feeditem_menu_title)).getText().toString();
            if (ACTIONS.contains(text)) result.add(text);
        }
        return result;
    }

    void choose(String action) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (((TextView) child.findViewById(R.id.feeditem_menu_title)).getText().toString().equals(action)) child.performClick();
        }
    }

    /** Runs the list's once-a-second poll until the row's download status reads text (null: hidden). */
    void pollUntil(String title, String text) {
        waitFor(() -> {
            // Advances the main looper by 1.1 seconds each round, so at least one poll tick runs
            // before the row is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            TextView status = row(title).findViewById(R.id.feeditem_download_status);
            return text == null ? status.getVisibility() != View.VISIBLE
                    : status.getVisibility() == View.VISIBLE && status.getText().toString().startsWith(text);
        });
    }

    void network() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Both capabilities are set on the active network so it counts as validated internet
        // access.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    void openPodcast(String title) {
        // Waits for the launch sync so the podcast items exist before the module opens.
        waitFor(() -> app.getSyncTaskCount() == 0);
        open("Podcast");
        waitFor(() -> position(title) >= 0);
    }

    @Test
    public void downloadFromSheetCompletesAndIsListedInDownloads() {
        network();
        openPodcast(FAST);
        // Before any download, only the download entry is offered.
        assertEquals(List.of("Download media"), actions(FAST));
        choose("Download media");
        waitFor(() -> state(FAST) == Download.STATE_COMPLETED);
        pollUntil(FAST, "Downloaded");
        assertEquals(List.of("Delete download"), actions(FAST));
        // Turning the setting off at runtime removes even the delete entry from the sheet.
        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertEquals(List.of(), actions(FAST));

        open("Downloads");
        assertTrue(position(FAST) >= 0);
        // Downloads lists only downloaded items, so an episode never downloaded is absent.
        assertEquals(-1, position("Episode 2: The story of the Kafue bridge"));
    }

    @Test
    public void pauseResumeAndDeleteFromSheet() {
        openPodcast(SLOW);
        choose(actions(SLOW).get(0));
        // Without a validated network the download waits in the queue: it can be resumed or deleted.
        waitFor(() -> state(SLOW) == Download.STATE_QUEUED);
        assertEquals(List.of("Resume download", "Delete download"), actions(SLOW));
        network();
        waitFor(() -> state(SLOW) == Download.STATE_DOWNLOADING);
        // Waits for the status to be shown with any text, then checks that the progress bar is
        // visible too.
        pollUntil(SLOW, "");
        assertEquals(View.VISIBLE, row(SLOW).findViewById(R.id.feeditem_download_progress).getVisibility());
        assertEquals(List.of("Pause download", "Delete download"), actions(SLOW));

        choose("Pause download");
        waitFor(() -> state(SLOW) == Download.STATE_STOPPED);
        pollUntil(SLOW, "Download paused");
        assertEquals(List.of("Resume download", "Delete download"), actions(SLOW));
        choose("Resume download");
        // Resuming clears the stop reason, and the download runs on to completion.
        waitFor(() -> state(SLOW) == Download.STATE_COMPLETED);

        // Reopens the sheet so that choose acts on a fresh menu.
        actions(SLOW);
        choose("Delete download");
        waitFor(() -> state(SLOW) == -1);
        // After deletion the status line is hidden again and the sheet offers a new download.
        pollUntil(SLOW, null);
        assertEquals(List.of("Download media"), actions(SLOW));
        open("Downloads");
        assertEquals(-1, position(SLOW));
    }

    @Test
    public void scrollHidesAndShowsPlayerKeepingSheetState() {
        View player = activity.findViewById(R.id.bottom_sheet_frame);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(player);
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Lets the sheet settle into its expanded state before the list is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> list().adapter != null);

        // Calls the fragment's callback directly with UP, as a finished touch scroll toward the
        // list's end would report.
        list().onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarVisible());
        assertTrue(player.getVisibility() != View.VISIBLE);
        // Hiding changes only visibility, so the sheet keeps its expanded state.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        list().onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
    }
}
