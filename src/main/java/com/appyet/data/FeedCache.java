/*
 * Holds state shared between screens on the application object. metadataFeeds and feedsById index
 * by feed id, and feedList keeps the order of the last load. The maps are Hashtables, so each get
 * and put on them is synchronized. queryFeedItems only passes the module id and the requested page
 * to the repository's per-module item query.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.Hashtable;
import java.util.List;

/**
 * What the feed list last loaded (feeds, their metadata by feed id), shared across screens, and
 * the item lists of FeedQuery modules.
 */
public class FeedCache {
    public final ApplicationContext appContext;
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds = new Hashtable<Long, MetadataModuleFeed>();
    public List<Feed> feedList;
    public Hashtable<Long, Feed> feedsById = new Hashtable<Long, Feed>();

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * The items matching the module's metadata query (a WHERE clause over FeedItem); none when it has none.
     */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        return appContext.feedRepository.getFeedItemsByModule(module.getModuleId(), limit, offset);
    }
}
