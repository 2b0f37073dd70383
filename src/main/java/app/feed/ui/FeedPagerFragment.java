package app.feed.ui;

import androidx.fragment.app.Fragment;

/**
 * Parent of feed lists shown as pages; FeedArticleListFragment only checks for it.
 */
public class FeedPagerFragment extends Fragment {
}
