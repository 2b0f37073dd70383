/*
 * Builds and holds the process-wide ExoPlayer download stack. One database provider backs both the
 * on-disk cache and the DownloadManager's download index, and the HTTP source follows redirects
 * across protocols. A DownloadTracker is built over the manager. init must run before getSingle
 * returns anything. Running init again releases the old manager and cache before a new cache opens
 * the same folder.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executor;

import app.core.util.Logger;

/**
 * The app's one ExoPlayer DownloadManager: downloads are kept in a cache under files/downloads and
 * listed in ExoPlayer's database. Created by ApplicationContext.onCreate on the main thread, whose
 * looper receives the manager's callbacks.
 */
public class ExoDownLoadManger {

    /**
     * Null until init runs; it is read and written only inside the synchronized static methods.
     */
    private static ExoDownLoadManger single;

    private final SimpleCache downloadCache;
    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so the cache only shrinks when downloads are removed
        // through the manager.
        downloadCache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        // Cross-protocol redirects are allowed, so a media URL that redirects between http and
        // https still downloads.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true);
        // Each download runs on the DownloadManager's own task thread.
        Executor executor = Runnable::run;
        downloadManager = new DownloadManager(context, databaseProvider, downloadCache, httpDataSourceFactory, executor);
        // A new DownloadManager starts paused (a DownloadService would resume it); without one, resume here.
        downloadManager.resumeDownloads();
        downloadTracker = new DownloadTracker(downloadManager);
    }

    /** Builds the singleton for this application; a later call (a new Application) replaces it. */
    public static synchronized void init(Context context) {
        if (single != null) {
            single.release();
        }
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    public static synchronized ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Failures are logged rather than thrown, so init still builds the new manager. If the
     * manager's release throws, the cache release is skipped.
     */
    private void release() {
        try {
            downloadManager.release();
            downloadCache.release();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }
}
