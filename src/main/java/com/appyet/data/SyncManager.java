/*
 * Runs feed syncs off the caller's thread and saves what they fetch. syncModule and syncAll hand a
 * job to start, which counts it in runningCount and runs it on a daemon thread. The job's
 * syncFeeds tries the RSS, Atom and RDF parsers on each feed, prepares the new items and saves
 * them all in one call. Only after that save does it write back each fetched feed through
 * appContext.feedRepository.
 */
package com.appyet.data;

import android.content.Intent;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;

import app.core.util.Logger;
import app.feed.parser.xml.AtomFeedParser;
import app.feed.parser.xml.FeedParseResult;
import app.feed.parser.xml.RdfFeedParser;
import app.feed.parser.xml.RssFeedParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches feeds in background threads and stores their new items. Each sync counts as running
 * (getRunningCount) from its call until its thread ends.
 */
public class SyncManager {
    public final ApplicationContext appContext;
    /**
     * Raised in start on the caller's thread and lowered in the thread's finally, so a job counts
     * whether it is waiting, running or throwing.
     */
    public final AtomicInteger runningCount = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public int getRunningCount() {
        return runningCount.get();
    }

    /**
     * Syncs the module's feeds (for a FeedGroup, the group's feeds). With force the stored
     * ETag and content hash are ignored, so every feed is fetched and read again.
     */
    public void syncModule(final Long moduleId, final boolean force) {
        // The module is looked up on the sync thread, and an id with no module does nothing.
        start(() -> {
            Module module = appContext.feedRepository.findModule(moduleId);
            if (module != null) {
                syncFeeds(appContext.feedRepository.getFeedsByModule(module), force);
            }
        });
    }

    /**
     * Syncs every feed; force as in syncModule.
     */
    public void syncAll(final boolean force) {
        start(() -> syncFeeds(appContext.feedRepository.getFeeds(), force));
    }

    /**
     * Makes a parsed item ready to show and store: its feed, a guid (link, else title and date,
     * when the feed gives none) and a date.
     */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        // The date is filled in first, so the guid fallback below always has a time to use.
        if (item.getPubDate() == null) {
            item.setPubDate(new Date());
        }
        if (TextUtils.isEmpty(item.getGuid())) {
            if (!TextUtils.isEmpty(item.getLink())) {
                item.setGuid(item.getLink());
            } else {
                // For example, title "News" with no link and a date of 1000 ms gives the guid
                // "News|1000".
                item.setGuid(item.getTitle() + "|" + item.getPubDate().getTime());
            }
        }
    }

    /**
     * With persist, stores the items not stored yet (same feed and guid) and, when there were
     * any, broadcasts appContext.downloadAction. Without persist (Preview) nothing is written.
     */
    public void saveFeedItems(List<FeedItem> items, boolean persist) {
        // The && short-circuits, so without persist the repository is never called, and the
        // broadcast goes out only when the insert reports more than zero rows.
        if (persist && appContext.feedRepository.insertFeedItems(items) > 0) {
            Intent intent = new Intent(appContext.downloadAction);
            // Setting the package limits delivery of the broadcast to receivers in this app.
            intent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intent);
        }
    }

    void start(final Runnable sync) {
        // Counted before the thread exists, so getRunningCount already includes this job when the
        // call returns.
        runningCount.incrementAndGet();
        Thread thread = new Thread(() -> {
            try {
                sync.run();
            } catch (Exception ex) {
                Logger.logError(ex);
            } finally {
                runningCount.decrementAndGet();
            }
        }, "FeedSync");
        // As a daemon thread it does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads each feed (RSS, then Atom, then RDF, as Preview does) and saves the new items of all
     * of them at once; only then do the feeds remember this fetch (so a failed save is fetched again).
     */
    void syncFeeds(List<Feed> feeds, boolean force) {
        List<FeedItem> items = new ArrayList<FeedItem>();
        List<Feed> fetched = new ArrayList<Feed>();
        for (Feed feed : feeds) {
            try {
                if (force) {
                    feed.setETag(null);
                    feed.setContentHash(null);
                }
                FeedParseResult result = new RssFeedParser(appContext).parse(feed);
                // Only a Failed status moves on to the next parser.
                if (result.getStatus() == FeedParseResult.ParseStatus.Failed) {
                    result = new AtomFeedParser(appContext).parse(feed);
                }
                if (result.getStatus() == FeedParseResult.ParseStatus.Failed) {
                    result = new RdfFeedParser(appContext).parse(feed);
                }
                // Any status other than Success, including an RDF Failed, skips the feed, and the
                // feed then keeps its old fetch state.
                if (result.getStatus() != FeedParseResult.ParseStatus.Success) {
                    continue;
                }
                fetched.add(feed);
                for (FeedItem item : feed.getFeedItems()) {
                    prepareFeedItem(feed, item);
                    items.add(item);
                }
                // The items were copied into the shared list, so the feed no longer holds them.
                feed.setFeedItems(null);
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
        // Called even when the list is empty.
        saveFeedItems(items, true);
        // If the save throws, this loop never runs and start's catch logs the exception.
        for (Feed feed : fetched) {
            appContext.feedRepository.updateFeed(feed);
        }
    }
}
