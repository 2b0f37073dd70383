package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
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
     * The items matching the module's metadata query; none when the module has no query.
     */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        String query = findQuery(appContext.metadata, module);
        if (query == null) {
            return new ArrayList<FeedItem>();
        }
        return appContext.feedRepository.getFeedItemsByQuery(query, limit, offset);
    }

    /**
     * The Query of the MetadataModuleFeedSql whose ModuleId is the Id of the metadata module with
     * the module's Guid (the first match), or null.
     */
    static String findQuery(Metadata metadata, Module module) {
        if (metadata == null || module == null || module.getGuid() == null
                || metadata.MetadataModuleFeedSqls == null || metadata.MetadataModules == null) {
            return null;
        }
        for (MetadataModuleFeedSql metadataModuleFeedSql : metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : metadata.MetadataModules) {
                if (metadataModule.Id == metadataModuleFeedSql.ModuleId && module.getGuid().equals(metadataModule.Guid)) {
                    return metadataModuleFeedSql.Query;
                }
            }
        }
        return null;
    }
}
