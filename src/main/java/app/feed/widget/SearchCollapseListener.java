/*
 * Implemented by screens that have a search field; a false result means nothing was collapsed.
 */
package app.feed.widget;

/**
 * A screen with a search field that can collapse it; true when it did.
 */
public interface SearchCollapseListener {
    boolean onSearchCollapse();
}
