/*
 * Shows one level of a forum module's forum tree as a list and lets the user go deeper into
 * sub-forums, topic lists or external links. Module and forum ids arrive as fragment arguments.
 * onActivityCreated resolves them through the application context's forum service, then either
 * rebinds a finished LoadForumsTask's adapter or starts a new task. The task loads the module's
 * forums off the main thread, and its onPostExecute filters them to the children of forumId and
 * binds ForumBrowseAdapter. Item clicks go through openItem and navigateToForum, which push a
 * browse or topic fragment into the parent fragment's container and back stack, while the refresh
 * menu item and the swipe gesture clear the module's data and rerun the task.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.just.agentweb.R;

import app.core.common.types.DisplayMode;
import app.core.model.forum.Forum;
import app.core.model.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.Logger;
import app.core.task.BackgroundTask;
import app.core.task.MenuIconUtils;
import app.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as listener for its own search view, swipe layout and list scrolling; onCreate must run
 * first because the later callbacks read appContext and mainActivity.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Activity
     */
    public MainActivity mainActivity;

    /**
     * Logic
     */
    public ApplicationContext appContext;
    public ObservableListView listView;
    /**
     * Empty spacer row added as the list header, which is why click positions are shifted by one.
     */
    public View headerView;
    public TextView emptyView;
    public MultiSwipeRefreshLayout swipeRefresh;
    public ForumBrowseAdapter adapter;
    /**
     * Survives view recreation while the fragment is retained, so onActivityCreated can tell a
     * finished load from no load at all.
     */
    public LoadForumsTask loadTask;
    /**
     * Last clicked row, already shifted past the header.
     */
    public int position;
    /**
     * Bound to the looper of the thread that constructs the fragment; used only to end the swipe
     * spinner after a delay.
     */
    public final Handler handler = new Handler();

    /**
     * Data
     */
    public List<Forum> forums;
    /**
     * Id whose children are listed; "-1" is the root, and onPostExecute may replace it with the
     * real top parent id.
     */
    public String forumId;
    public Forum selectedForum;
    public com.appyet.data.Module module;
    /**
     * Module state shared with the forum service; its forums list is the source that gets
     * filtered, and it is set to null to force a reload.
     */
    public ForumModule forumData;
    public long moduleId;
    public SearchView searchView;
    /**
     * Set in onCreateOptionsMenu; used to collapse the search after a submit and to expand it from
     * the app bar search text.
     */
    public MenuItem searchMenuItem = null;

    /**
     * Empty marker type checked in onAttach; the host activity must implement it.
     */
    public interface OnForumSelectedListener {
    }

    /**
     * "-1" stands for the root level; a null selectedForum makes updateTitle fall back to the
     * module name.
     */
    public ForumBrowseFragment() {
        forumId = "-1";
        selectedForum = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            OnForumSelectedListener listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnForumSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.zambia.news.latest.R.layout.forum_browse, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any exception from here on, such as missing arguments, is only logged and leaves the
        // rest of the setup undone.
        try {
            Bundle bundle = getArguments();
            // Relies on onCreate having set appContext, which the fragment lifecycle guarantees
            // before onActivityCreated.
            moduleId = bundle.getLong("ModuleId");
            module = appContext.feedRepository.getModuleById(moduleId);
            forumData = appContext.forumService.getModule(moduleId);

            // Without ForumId the fragment shows the module's root level, which is how
            // ForumBrowseRootFragment creates the first one; navigateToForum always passes an id.
            if (bundle.containsKey("ForumId")) {
                forumId = bundle.getString("ForumId");
                selectedForum = appContext.forumService.getForum(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedForum = null;
            }

            View view = getView();
            listView = view.findViewById(com.zambia.news.latest.R.id.list);

            headerView = new View(getActivity());
            // The header is one action bar height plus 54 dp tall, so the first forum row sits
            // below the overlaid toolbar; for example a 168 px bar plus 162 px for 54 dp gives a
            // 330 px header.
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPixels(appContext, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            // Kept hidden until data is bound; the task or the reuse branch below then chooses
            // between the list and the empty text.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = view.findViewById(com.zambia.news.latest.R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(com.zambia.news.latest.R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(com.zambia.news.latest.R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Since we added header, position will always be + 1
                    ForumBrowseFragment.this.position = position - 1;
                    // For example, the first forum row arrives as position 1 and opens adapter
                    // item 0.
                    openItem(ForumBrowseFragment.this.position);
                }
            });

            // Load forums
            if (loadTask != null) {
                // A finished task on a retained fragment means the data was loaded before the view
                // was recreated, so only the adapter is rebound. A task still running binds its
                // own results in onPostExecute, so nothing is done here.
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Reached when the finished load failed and built no adapter: the list is
                        // cleared and the empty text shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: nothing has been loaded yet, so start the load.
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }

            this.setUserVisibleHint(true);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);

        // The host must be MainActivity, or this cast throws; both fields feed the later lifecycle
        // and scroll callbacks.
        this.mainActivity = (MainActivity) this.getActivity();
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(com.zambia.news.latest.R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // Lets the pull gesture start on either the list or the empty text, so an empty or failed
        // load can still be refreshed.
        swipeRefresh.setSwipeableChildren(com.zambia.news.latest.R.id.list, com.zambia.news.latest.R.id.empty);
        int startMargin = getResources().getDimensionPixelSize(com.zambia.news.latest.R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(com.zambia.news.latest.R.dimen.swipe_refresh_progress_bar_end_margin);
        int swipeOffSet = getActionBarHeight() + DimensionUtils.dpToPixels(getContext(), 50);
        // Spinner start and end positions are moved down by the action bar height plus 50 dp so it
        // appears below the toolbar instead of behind it.
        swipeRefresh.setProgressViewOffset(false, startMargin + swipeOffSet, swipeOffSet + endMargin);
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.zambia.news.latest.R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.zambia.news.latest.R.color.main_background_light));
        }

    }

    /**
     * Resolves the theme's actionBarSize in pixels, returning -1 when the attribute cannot be
     * resolved; the typed array is recycled right after reading.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] { R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // The query goes to a separate search screen with this module's id rather than filtering
        // this list; returning true marks the submit as handled.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", s);
        appContext.startActivity(intent);

        // Collapse the search view
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false keeps SearchView's default close behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to SearchView; nothing is filtered while typing.
        return false;
    }

    /**
     * searchView must already be set; onCreateOptionsMenu calls this only after taking the action
     * view from the search item.
     */
    public final void setupSearchView() {

        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(com.zambia.news.latest.R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Searchable metadata is looked up for the host activity's component.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // This fragment receives the submit, text change and close callbacks.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(com.zambia.news.latest.R.menu.forum_browse_option_menu, menu);
        try {
            // Get the menu item.
            MenuItem refreshItem = menu.findItem(com.zambia.news.latest.R.id.menu_refresh);
            searchMenuItem = menu.findItem(com.zambia.news.latest.R.id.menu_search);

            // Show search
            if (appContext.settings.getSearchMode() == 1)
                searchMenuItem.setVisible(true);

            // Search is offered if the module supports search or the user is signed in; only
            // then is searchView taken from the item.
            if (!forumData.supportsSearch() && !forumData.isLoggedIn()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                searchView = (SearchView)searchMenuItem.getActionView();
                setupSearchView();
            }

            // When the readable colour on the action bar background is white, both icons are
            // tinted white; otherwise they are tinted grey600.
            if(ColorUtils.parseContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(com.zambia.news.latest.R.drawable.refresh);
                MenuIconUtils.tintMenuItem(appContext, refreshItem, R.color.white);

                searchMenuItem.setIcon(com.zambia.news.latest.R.drawable.magnify);
                MenuIconUtils.tintMenuItem(appContext, searchMenuItem, R.color.white);


            } else {
                refreshItem.setIcon(com.zambia.news.latest.R.drawable.refresh);
                MenuIconUtils.tintMenuItem(appContext, refreshItem, com.zambia.news.latest.R.color.grey600);

                searchMenuItem.setIcon(com.zambia.news.latest.R.drawable.magnify);
                MenuIconUtils.tintMenuItem(appContext, searchMenuItem, com.zambia.news.latest.R.color.grey600);
            }

        } catch (Exception ex) {
            // Failures, for example a null forumData after a failed onActivityCreated, are only
            // logged, leaving the menu partly set up.
            Logger.logError(ex);
        }
    }

    /**
     * Update Title
     */
    public void updateTitle() {
        try {
            SpannableString s;
            // At the root (no selected forum) the title is the module name; deeper levels show the
            // forum's title.
            if (selectedForum == null) {
                s = new SpannableString(StringUtils.formatText(appContext, module.getName()));
            } else {
                s = new SpannableString(StringUtils.formatText(appContext, selectedForum.title));
            }
            // The whole title is coloured with the contrast colour of the action bar background so
            // it stays readable on any theme colour.
            s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            // Exceptions without a message are dropped without logging.
            if (ex != null && ex.getMessage() != null) {
                Logger.logError(ex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.zambia.news.latest.R.id.menu_refresh) {
            // A refresh starts only when no load is running; otherwise the tap is ignored.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                appContext.forumService.clearForums(moduleId);
                appContext.forumService.clearTopics(moduleId);
                // Nulling the list is what makes doInBackground fetch again, since it skips
                // loading while the list is non-empty.
                forumData.forums = null;
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Show Progressbar
     */
    public final void showProgress() {
        try {
            // Looked up on each call from this fragment's current view.
            ProgressBar progressBar = getView().findViewById(com.zambia.news.latest.R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Removes the bar once its fade ends; the animation only changes how the bar is drawn, so
     * without this the bar would show again afterwards.
     */
    public class ProgressHideListener implements Animation.AnimationListener
    {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Hide Progressbar
     */
    public final void hideProgressAnimated() {
        try {
            // getView() is null when the task finishes after this fragment's view is gone, so the
            // bar is skipped.
            if (getView() != null) {
                final ProgressBar progressBar = getView().findViewById(com.zambia.news.latest.R.id.progress);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), com.zambia.news.latest.R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressHideListener(progressBar));

                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * position is an adapter index, already past the header row.
     */
    public final void openItem(int position) {
        Forum forum = adapter.getItem(position);

        try {
            // A non-empty, valid URL is opened as a link; an empty or invalid one falls through to
            // navigation like a plain forum. For example, url "" or "forum-12" navigates, while a
            // well-formed http URL opens.
            if (forum.url != null && forum.url.length() > 0) {
                if (URLUtil.isValidUrl(forum.url)) {
                    // Open URL
                    appContext.openUrl(forum.url);
                } else {
                    // Go to next level
                    navigateToForum(moduleId, forum.id, forumId);
                }
            } else {
                // Go to next level
                navigateToForum(moduleId, forum.id, forumId);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Shows this fragment's menu items again when it resumes.
            setMenuVisibility(true);

            // Update Title
            updateTitle();

            // The app bar search text belongs to the host activity's layout; tapping it expands
            // the search item that onCreateOptionsMenu stored.
            TextView txtSearch = getActivity().findViewById(com.zambia.news.latest.R.id.app_bar_search);
            txtSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            // Search mode 2 shows this text entry in the app bar; any other mode hides it.
            if (appContext.settings.getSearchMode() == 2)
                txtSearch.setVisibility(View.VISIBLE);
            else
                txtSearch.setVisibility(View.GONE);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Loads the forum list
     */
    public class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            // Runs on the main thread before the work starts: hides the empty text and shows the
            // spinner, which onPostExecute fades out at its end.
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public Boolean doInBackground(Void... values) {
            try {
                // When the module already has forums, no loading happens at all and onPostExecute
                // only filters the existing list; a refresh nulls the list to force this branch.
                if (forumData.forums == null || forumData.forums.size() == 0) {
                    appContext.forumService.loadForums(moduleId);

                    // The module's topics cache is loaded only while unset, and the shared posts
                    // cache only once for the service, keyed by the module's cache URL and search
                    // key.
                    if (forumData.topicsCache == null) {
                        if (!appContext.forumService.isCacheLoaded()) {
                            String postsCacheUrl = appContext.forumUrlBuilder.getPostsCacheUrl(forumData);
                            String searchUniqueKey = appContext.forumUrlBuilder.getSearchUniqueKey(forumData);
                            appContext.forumService.loadCache(postsCacheUrl, searchUniqueKey);
                        }
                        appContext.forumService.loadTopicsCache(moduleId);
                    }

                    // Runs last, after the forums and caches have been loaded.
                    appContext.forumService.buildForumList(moduleId);
                }
            } catch (Exception ex) {
                Logger.logError(ex);
                // Any failure returns false, which onPostExecute turns into the error toast.
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Null or false result: the empty text and a generic error toast are shown and the
            // list stays hidden.
            if (result == null || !result) {
                // Show error
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast toast = Toast.makeText(getActivity(), getString(com.zambia.news.latest.R.string.standard_error_message), Toast.LENGTH_LONG);
                toast.show();
            } else {
                try {
                    // The same list object is reused, because an earlier adapter holds it as its
                    // items; clearing it empties that adapter too.
                    if (forums == null) {
                        forums = new ArrayList<Forum>();
                    } else {
                        forums.clear();
                    }

                    // A selected non-category forum is listed first as its own row, so its topics
                    // can be opened: tapping it calls navigateToForum with the forum's id equal to
                    // the source id, which picks the topic list.
                    if (selectedForum != null && !selectedForum.isCategory)
                        forums.add(selectedForum);

                    // Keeps only direct children of forumId, in forumData order; for forumId "7"
                    // only items with parentId "7" are added.
                    for (Forum item : forumData.forums) {
                        if (item.parentId.equals(forumId)) {
                            forums.add(item);
                        }
                    }

                    // At the root, when nothing has parent "-1", the first forum whose parentId
                    // matches no forum's id defines the top. For example, with A(id 1, parent 0)
                    // and B(id 2, parent 1), A's parent 0 has no match, so forumId becomes "0" and
                    // A is listed.
                    if (forumId.equals("-1") && forumData.forums.size() > 0 && forums.size() == 0) {
                        for (Forum item : forumData.forums) {
                            boolean existParent = false;
                            for (Forum item2 : forumData.forums) {
                                if (item.parentId.equals(item2.id)) {
                                    existParent = true;
                                    break;
                                }
                            }

                            if (!existParent) {
                                // forumId stays changed afterwards, so openItem passes the new
                                // root id as the source id.
                                forumId = item.parentId;
                                for (Forum item3 : forumData.forums) {
                                    if (item3.parentId.equals(forumId)) {
                                        forums.add(item3);
                                    }
                                }
                                // Only the first top parent found is used.
                                break;
                            }
                        }
                    }

                    // Rows are inflated in getView from the last argument, forum_browse_item.
                    adapter = new ForumBrowseAdapter(appContext, com.zambia.news.latest.R.layout.forum_browse, forums, com.zambia.news.latest.R.layout.forum_browse_item);
                    listView.setAdapter(adapter);
                    if (adapter != null && adapter.getCount() != 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    // Show error
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getActivity(), getString(com.zambia.news.latest.R.string.standard_error_message),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            // Called after both the success and the failure path.
            hideProgressAnimated();
        }
    }

    /**
     * Adapter Class
     */
    public class ForumBrowseAdapter extends ArrayAdapter<Forum>
    {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public List<Forum> items;
        public int layoutResId;

        /**
         * items is kept for getView, while the ArrayAdapter base holds the same list for getCount
         * and getItem.
         */
        public ForumBrowseAdapter(Context context, int resource, List<Forum> objects, int layoutResId)
        {
            super(context, resource, objects);

            this.appContext = (ApplicationContext) context.getApplicationContext();
            // items is the same list as forums, so later clear/add calls change this adapter's
            // data.
            this.items = objects;
            this.layoutResId = layoutResId;

            inflater = (LayoutInflater) appContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try {
                ViewHolder holder = null;

                // Holder pattern: a new row is inflated and its views cached in its tag, and
                // recycled rows reuse the cached views.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.iconView = convertView.findViewById(R.id.icon);
                    holder.titleView = convertView.findViewById(R.id.title);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // position here already excludes the header; the list view removes that offset
                // before calling the adapter.
                Forum item = items.get(position);
                holder.titleView.setText(item.title);
                if (appContext.themeManager.isDarkTheme()) {
                    // Unlocked forums in modules that support subscription, with a signed-in user,
                    // use the footer colour; all others use the title colour. The text and icon
                    // are tinted alike.
                    if (forumData.supportsSubscription() && forumData.isLoggedIn() && !item.locked) {
                        holder.titleView.setTextColor(appContext.getResources().getColor(com.zambia.news.latest.R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(com.zambia.news.latest.R.color.theme_dark_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources().getColor(com.zambia.news.latest.R.color.theme_dark_title));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(com.zambia.news.latest.R.color.theme_dark_title));
                    }
                } else {
                    if (forumData.supportsSubscription() && forumData.isLoggedIn() && !item.locked) {
                        holder.titleView.setTextColor(appContext.getResources().getColor(com.zambia.news.latest.R.color.theme_light_footer));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(com.zambia.news.latest.R.color.theme_light_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources().getColor(com.zambia.news.latest.R.color.theme_light_title));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(com.zambia.news.latest.R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }

            return convertView;
        }

    }

    /**
     * Data class
     */
    public class ViewHolder{
        public ImageView iconView;
        public TextView titleView;
    }

    /**
     * Chooses between another browse level and a topic list for forumId, then replaces the content
     * of the parent fragment's container and adds the change to the back stack so Back returns
     * here.
     */
    public void navigateToForum(Long moduleId, String forumId, String sourceForumId) {
        boolean hasChildren = false;
        // Fetched again from the service; this local hides the field of the same name.
        ForumModule forumData = appContext.forumService.getModule(moduleId);
        Forum forum = appContext.forumService.getForum(moduleId, forumId);
        // An unknown forum id does nothing.
        if (forum == null)
            return;

        // Categories always count as browsable; a plain forum is browsable only if some forum
        // names it as parent.
        if (!forum.isCategory) {
            hasChildren = false;
            for (Forum item : forumData.forums) {
                if (item.parentId.equals(forumId)) {
                    hasChildren = true;
                    break;
                }
            }
        }

        // For example, a forum with children tapped from its parent's list browses deeper, while
        // the same forum tapped from its own list shows its topics.
        if ((forum.isCategory || hasChildren) && !sourceForumId.equals(forumId)) {
            Fragment fragment = new ForumBrowseFragment();
            Bundle args = new Bundle();
            args.putString("ForumId", forumId);
            args.putLong("ModuleId", moduleId);
            fragment.setArguments(args);

            // Needs a parent fragment whose child manager hosts forum_browse_root_frame; the tag
            // lets the root find a browse fragment again.
            FragmentTransaction trans = this.getParentFragment().getChildFragmentManager().beginTransaction();
            trans.replace(com.zambia.news.latest.R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
            trans.addToBackStack("ForumBrowseFragment");
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Commits even after the host's state was saved; such a transaction can be lost if the
            // activity is then recreated.
            trans.commitAllowingStateLoss();
        } else {
            // Leaf forums open a topic list in Browse mode, with that fragment's own argument
            // keys.
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putString("ARG_FORUM_ID", forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            fragment.setArguments(args);

            FragmentTransaction trans = this.getParentFragment().getChildFragmentManager().beginTransaction();
            trans.replace(com.zambia.news.latest.R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
            trans.addToBackStack("ForumTopicFragment");
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.commitAllowingStateLoss();
        }
    }

    @Override
    public void onRefresh() {
        /*
         * Do work to refresh the list here.
         */
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The swipe spinner stops after one second whatever the load is doing; the
                // progress bar shown by the task reflects the real load.
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        try {
            // A new load starts only when an earlier task exists and has finished; the forums are
            // cleared only then, since a running load still reads them.
            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                appContext.forumService.clearForums(moduleId);
                appContext.forumService.clearTopics(moduleId);
                forumData.forums = null;
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the toolbar and media player, and scrolling down shows them; the
        // visibility checks skip the call when they are already in that state.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.playerController.hidePlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.playerController.showPlayer();
            }
        }
    }
}
