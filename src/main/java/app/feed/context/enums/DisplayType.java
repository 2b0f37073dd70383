package app.feed.context.enums;

/** What a feed article list shows. */
public enum DisplayType {
    All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media
}
