package app.core.model.forum;

/**
 * One row of a topic list: a topic, or a forum (Subscribed mode) whose title is in name.
 */
public class ForumItem extends Topic {
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String name;
}
