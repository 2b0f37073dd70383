package app.feed.parser.xml;

import com.appyet.data.Feed;

/**
 * What a parser made of a feed: Success (getFeed() holds the items), Failed (fetch failed or the
 * document is of another format) or NoChange (the feed is as it was at the last success).
 */
public class FeedParseResult {
    public enum ParseStatus {Success, Failed, NoChange}

    private final ParseStatus status;
    private final Feed feed;

    public FeedParseResult(ParseStatus status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public ParseStatus getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
