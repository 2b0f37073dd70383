package app.core.model.forum;

/**
 * One forum of a module's flattened forum tree. parentId is "-1" at the root. A non-empty url
 * makes the row open that address instead of a topic list.
 */
public class Forum {
    public String id;
    public String title;
    public String description;
    public String url;
    public String parentId;
    public boolean isCategory;
    public boolean locked;
    public boolean isRead;
}
