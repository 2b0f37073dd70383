/*
 * Hosts a ForumTopicFragment set up for search, passing along the module id and query from the
 * intent. The fragment is added only on first creation. After a configuration change the fragment
 * manager restores the existing one, so the guard keeps a second copy from being stacked on top.
 * Taps on topics come back through onForumSelected.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zambia.news.latest.R;

import app.core.common.types.DisplayMode;
import app.forum.browse.ForumTopicFragment;

/**
 * Shows the topics of forum module ARG_MODULE_ID that match ARG_SEARCH_QUERY, in a
 * ForumTopicFragment in Search mode. A selected topic opens its web address.
 */
public class ForumSearchActivity extends ForumScreenActivity implements ForumTopicFragment.OnForumSelectedListener {
    public String searchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchQuery = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        // A missing query shows as an empty string in the title instead of the text "null".
        showScreen(R.layout.forum_search_activity, getString(R.string.forum_search_title, searchQuery == null ? "" : searchQuery));

        if (savedInstanceState == null) {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_SEARCH_QUERY", searchQuery);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.forum_search_frame, fragment, "ForumTopicFragment")
                    .commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // The ids passed in are not used. The URL is read from appContext.selection.selectedItem,
        // so that selection must hold the tapped topic whenever this is called.
        appContext.openUrl(appContext.selection.selectedItem.topicUrl);
    }
}
