package app.feed.ui;

import androidx.fragment.app.Fragment;

/**
 * Parent of feed lists shown as tabs; FeedArticleListFragment only checks for it.
 */
public class FeedTabsFragment extends Fragment {
}
