package app.core.common.types;

/** The list a forum topic screen shows. */
public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
