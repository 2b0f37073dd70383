package app.core.service;

import app.core.model.forum.ForumItem;

/**
 * The row last picked in a topic list, read by the host's onForumSelected.
 */
public class Selection {
    public ForumItem selectedItem;
}
