/*
 * One item as stored, plus transient list state. The stored part (flags, dates, enclosure data,
 * images) is what FeedRepository reads and writes. DownloadState, PercentDownloaded, isPlaying and
 * playState are never stored; they only describe how the item is shown now. compare and
 * applyChange work as a pair on the mutable stored values isRead, isStar, isDeleted and
 * enclosureCurrentPosition. compare detects a shown item that no longer matches its stored row,
 * and applyChange copies the stored values into it.
 */
package com.appyet.data;

import android.content.Context;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A row of the FeedItem table, plus the view state the list keeps beside it (download progress,
 * playing state, flag). Enclosure duration and position are in seconds.
 */
public class FeedItem {
    public enum FlagEnum {None}

    /**
     * Download.STATE_* of the item's media download as last polled; -1 when there is none.
     */
    public int DownloadState = -1;
    public float PercentDownloaded;
    /**
     * Checked by compare() against whether appContext.playingFeedItemId names this item;
     * applyChange does not copy it.
     */
    public boolean isPlaying;
    public int playState;

    /**
     * Null before insertion. FeedRepository.insertFeedItems sets it from the new row id, and it is
     * the key of every update.
     */
    private Long feedItemId;
    /**
     * Either the Feed from the repository's map, or a bare Feed holding only the id when the feed
     * row is gone.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String author;
    /**
     * Stored as epoch milliseconds. SQLite orders NULL below every number, so an item without a
     * date comes last when sorting newest first.
     */
    private Date pubDate;
    private String enclosureLink;
    private String enclosureType;
    private Long enclosureLength;
    private Integer enclosureDuration;
    /**
     * Null until a position is stored; FeedRepository.setEnclosurePosition writes it.
     */
    private Integer enclosureCurrentPosition;
    /**
     * Image URLs, stored as a JSON array in the Images column. Null is stored as NULL and an empty
     * list as "[]".
     */
    private List<String> images;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * FlagEnum has only None, and flag has no column, so it is never stored.
     */
    private FlagEnum flag = FlagEnum.None;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public Long getEnclosureLength() {
        return enclosureLength;
    }

    public void setEnclosureLength(Long enclosureLength) {
        this.enclosureLength = enclosureLength;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    /**
     * The URL the player and the downloader use: the enclosure's.
     */
    public String getMediaUrl() {
        return enclosureLink;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /**
     * True when the shown item {@code other} agrees with this (stored) item: same stored state, and
     * its isPlaying matches whether this item is the one the app is playing now.
     */
    public boolean compare(FeedItem other, Context context) {
        ApplicationContext appContext = (ApplicationContext) context.getApplicationContext();
        // A null id never counts as playing, even when playingFeedItemId is null too.
        boolean playing = feedItemId != null && feedItemId.equals(appContext.playingFeedItemId);
        // isPlaying is read from other: the stored item carries no play state, so the shown item
        // is checked against the app's current playing id. For example, item 7 shown with
        // isPlaying true after playback moved to item 9 compares false. Objects.equals treats two
        // null positions as equal.
        return other != null
                && other.isPlaying == playing
                && isRead == other.isRead
                && isStar == other.isStar
                && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /**
     * Copies the stored state of {@code current} into this item.
     */
    public void applyChange(FeedItem current) {
        // The display-only fields stay as they were. Only the four stored values that compare
        // checks are copied; isPlaying is not.
        isRead = current.isRead;
        isStar = current.isStar;
        isDeleted = current.isDeleted;
        enclosureCurrentPosition = current.enclosureCurrentPosition;
    }
}
