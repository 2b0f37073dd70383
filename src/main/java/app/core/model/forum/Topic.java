package app.core.model.forum;

import java.util.Date;

/**
 * One topic as the forum server lists it. topicUrl is its web address; isRead is set by the
 * service from the module's topicsCache.
 */
public class Topic {
    public String forumId;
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
    public boolean isLocal;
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
