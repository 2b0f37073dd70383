package app.core.model.forum;

import java.util.Date;

/**
 * One row of a topic list: a forum (Subscribed mode) or a topic.
 */
public class ForumItem {
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumId;
    public String name;
    public String forumTitle;
    public String topicId;
    public String title;
    public String shortContent;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isStruck;
    public boolean isRead;
    public boolean isSubscribed;
    public boolean isHot;
    public boolean isLocked;
    public boolean isPinned;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorDisplayName;
    public String authorLogin;
    public String avatarUrl;
    public String replyUserId;
    public Date postDate;
    public Date lastPostDate;
    public String topicUrl;
    public String lastPostUrl;
}
