/*
 * Creates in onCreate every app-wide object the screens reach through getApplicationContext(): the
 * image pipeline, metadata, settings, database, caches, forum and account services, player and
 * analytics. The order matters. Metadata loads before the repository may seed from it, and
 * settings exist before any item query reads them. The class also holds shared playback state
 * (playingFeedItemId, playState). It adds FLAG_ACTIVITY_NEW_TASK to every activity started through
 * it, so code without an activity can start screens.
 */
package com.appyet.context;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.FeedCache;
import com.appyet.data.FeedRepository;
import com.appyet.data.SyncManager;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.exoplayer.PlayerController;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.service.AccountHelper;
import app.core.service.ForumService;
import app.core.service.ForumUrlBuilder;
import app.core.service.Selection;
import app.core.util.Logger;

/**
 * The application: creates and holds the app-wide services. On first start the database is seeded
 * with the modules and feeds of the metadata asset.
 */
public class ApplicationContext extends Application {

    public Settings settings;
    public ThemeManager themeManager;
    public Metadata metadata;
    public FeedRepository feedRepository;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public ForumService forumService;
    public ForumUrlBuilder forumUrlBuilder;
    public AccountHelper accountHelper;
    public Selection selection;
    public PlayerController playerController;
    public Analytics analytics;
    public RecyclerView.RecycledViewPool recycledViewPool;
    /**
     * Billing stand-in: nothing here buys the ad-free state, so it stays false unless a test sets it.
     */
    public boolean isAdFree = false;
    /**
     * Package-qualified action string, built in onCreate.
     */
    public String downloadAction;
    /**
     * Id of the item the player holds now, or null when there is none. FeedItem.compare reads it
     * to decide whether a shown item should have isPlaying set.
     */
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        downloadAction = getPackageName() + ".DOWNLOAD_COMPLETE";
        // Java-only image pipeline: no native code is needed to decode and resize.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true).build());
        metadata = Metadata.load(this);
        settings = new Settings(this);
        themeManager = new ThemeManager(this);
        feedRepository = new FeedRepository(this);
        // Seeding runs only when the Module table is empty, so existing rows are never seeded
        // twice. An empty table means first start, or every module has been deleted.
        if (feedRepository.getModules().isEmpty()) {
            feedRepository.seed(metadata);
        }
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        forumService = new ForumService(this);
        forumUrlBuilder = new ForumUrlBuilder();
        accountHelper = new AccountHelper(this);
        selection = new Selection();
        ExoDownLoadManger.init(this);
        playerController = new PlayerController(this);
        analytics = new Analytics();
        recycledViewPool = new RecyclerView.RecycledViewPool();
    }

    public int getSyncTaskCount() {
        return syncManager.getRunningCount();
    }

    /**
     * Frees the decoded images Fresco holds in memory and the views waiting in the shared pool.
     * Disk caches are not touched.
     */
    public void clearCaches() {
        Fresco.getImagePipeline().clearMemoryCaches();
        recycledViewPool.clear();
    }

    /**
     * The fragments start their screens from this context, which needs a new task for it.
     */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public void openUrl(String url) {
        // When no app can handle the URL, the failure is only logged and the user sees nothing.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            Logger.logError(ex);
        }
    }
}
