/*
 * A plain holder for one feed: its identity (feedId, moduleId, guid), display data, the values
 * saved from the last fetch and, after a parse, the parsed items. FeedRepository fills it from
 * rows. imageLink and feedType have setters only and no column in the Feed table, so they never
 * survive a reload.
 */
package com.appyet.data;

import java.util.List;

/**
 * A row of the Feed table. ETag and ContentHash remember the last successful fetch, so an
 * unchanged feed parses to NoChange.
 */
public class Feed {
    public enum FeedTypeEnum {RSS, ATOM, RDF}

    /**
     * Null until the row exists; every Feed read from the database has one.
     */
    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    /**
     * Written back to the table only by FeedRepository.updateFeed, together with contentHash.
     */
    private String eTag;
    private String contentHash;
    private List<FeedItem> feedItems;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getContentHash() {
        return contentHash;
    }

    public void setContentHash(String contentHash) {
        this.contentHash = contentHash;
    }

    /**
     * The items of the last parse; null for a feed loaded from the database.
     */
    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
