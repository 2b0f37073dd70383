package app.feed.model;

import java.util.List;

/**
 * The JsonData of a FeedGroup module: the Guids of the feeds the group shows.
 */
public class FeedGroupData {
    public List<String> feeds;
}
