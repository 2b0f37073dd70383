/*
 * Tracks the most recently created, started or resumed activity through lifecycle callbacks
 * registered in the constructor, and uses it to find the player view. The download actions get the
 * shared manager from ExoDownLoadManger.getSingle. They do nothing when there is no item, no item
 * id or no manager yet. Pausing sets a nonzero stop reason, resuming clears it and deleting
 * removes the request, and the DownloadManager moves the download between states.
 */
package com.appyet.exoplayer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.zambia.news.latest.R;

import java.lang.ref.WeakReference;

import app.core.util.Logger;

/**
 * Acts on an item's media download (request id = the item id as text) and hides or shows the
 * player area (bottom_sheet_frame) of the current activity. Hiding only changes the view's
 * visibility, so the bottom sheet keeps its state.
 */
public class PlayerController implements Application.ActivityLifecycleCallbacks {

    /** Stop reason set by pauseDownload. */
    private static final int STOP_REASON_PAUSED = 1;

    private final ApplicationContext appContext;
    /**
     * Weak, so a finished activity can be collected. It starts empty, so hide and show do nothing
     * before the first activity callback.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public PlayerController(ApplicationContext appContext) {
        this.appContext = appContext;
        appContext.registerActivityLifecycleCallbacks(this);
    }

    public void hidePlayer() {
        View player = getPlayerView();
        if (player != null) {
            player.setVisibility(View.INVISIBLE);
        }
    }

    public void showPlayer() {
        View player = getPlayerView();
        if (player != null) {
            player.setVisibility(View.VISIBLE);
        }
    }

    public void pauseDownload(FeedItem item) {
        DownloadManager downloadManager = getDownloadManager(item);
        if (downloadManager != null) {
            // A nonzero stop reason stops the matching download. The id must equal the request id
            // the download was added with.
            downloadManager.setStopReason(item.getFeedItemId().toString(), STOP_REASON_PAUSED);
        }
    }

    /** Clears the stop reason; a failed download (which that does not restart) is added again. */
    public void resumeDownload(FeedItem item) {
        DownloadManager downloadManager = getDownloadManager(item);
        if (downloadManager == null) {
            return;
        }
        try {
            String id = item.getFeedItemId().toString();
            // The tracker looks downloads up by media URL. The id check below keeps a failed
            // download of another request from being re-added under this item.
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
            if (download != null && download.state == Download.STATE_FAILED && id.equals(download.request.id)) {
                // Re-adding the stored request with no stop reason restarts the failed download.
                // In every other state, clearing the stop reason is enough.
                downloadManager.addDownload(download.request, Download.STOP_REASON_NONE);
            } else {
                downloadManager.setStopReason(id, Download.STOP_REASON_NONE);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    public void deleteDownload(FeedItem item) {
        DownloadManager downloadManager = getDownloadManager(item);
        if (downloadManager != null) {
            // Removes both the index entry and the cached media for this id.
            downloadManager.removeDownload(item.getFeedItemId().toString());
        }
    }

    /**
     * Returns null in every case where an action cannot run, so the three actions share one guard.
     */
    private DownloadManager getDownloadManager(FeedItem item) {
        if (item == null || item.getFeedItemId() == null || ExoDownLoadManger.getSingle() == null) {
            return null;
        }
        return ExoDownLoadManger.getSingle().getDownloadManager();
    }

    private View getPlayerView() {
        Activity activity = currentActivity.get();
        if (activity == null) {
            return null;
        }
        // Looked up on every call, so an activity without this view also yields null and the
        // callers skip it.
        return activity.findViewById(R.id.bottom_sheet_frame);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Created, started and resumed all point the reference at the activity, so after a switch
        // the activity in front wins.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is still the current one; a later activity that
        // already took over is kept.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
