/*
 * Shows a paged list of forum topics for one forum module and, in subscribed mode, the subscribed
 * forums above them. onActivityCreated reads the fragment arguments to choose the module, display
 * mode, forum, user and search query. LoadTopicsTask then fetches one page at a time through
 * appContext.forumService and turns the Topic and Forum models into ForumItem rows, which
 * TopicAdapter draws. The paging fields page, hasMore, loading and loadTask are shared by the
 * scroll listener, the three reload paths and the task, and every reload resets page to -1 before
 * starting a new task. A tapped topic goes to the host activity through OnForumSelectedListener, a
 * tapped forum pushes a nested fragment, and the scroll direction shows or hides the floating
 * button and, inside MainActivity, the toolbar and player.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.zambia.news.latest.R;

import app.core.common.types.DisplayMode;
import app.core.common.types.ScreenName;
import app.core.model.forum.Forum;
import app.core.model.forum.ForumItem;
import app.core.model.forum.ForumModule;
import app.core.model.forum.Topic;
import app.core.service.ForumService;
import app.core.task.BackgroundTask;
import app.core.task.ColorShader;
import app.core.task.MenuIconUtils;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment is its own listener for search query and close events, pull-to-refresh and list
 * scroll gestures, so every one of these callbacks reads and writes the same paging and view
 * fields.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Set in onAttach from the host activity, which must implement the interface. selectTopic
     * reports each chosen topic through it.
     */
    public OnForumSelectedListener listener;
    public ApplicationContext appContext;
    public ObservableListView listView;
    public TextView emptyView;
    public FloatingActionButton fab;
    /**
     * False until onCreateOptionsMenu sets it, which happens only in Browse mode.
     * onActivityCreated reads it for the button's first visibility, and the scroll callbacks move
     * the button only while it is true.
     */
    public boolean fabEnabled = false;
    /**
     * Created by the first successful load and then appended to. When the view is rebuilt and the
     * fragment is kept, onActivityCreated attaches this same instance again.
     */
    public TopicAdapter adapter;
    public ForumModule module;
    /**
     * Cleared when a page comes back shorter than pageSize, and always for StartedBy and
     * RepliedBy. It stops the scroll listener and decides whether the loading footer stays
     * attached.
     */
    public boolean hasMore = true;
    /**
     * Set true in onPreExecute and set false only after a page has been added successfully. While
     * it is true, the scroll listener starts no new page.
     */
    public boolean loading = false;
    /**
     * Index of the last page loaded. -1 means nothing is loaded, so the next request asks for page
     * 0. After the first page it is 0, and the next scroll asks for page 1.
     */
    public int page = -1;
    /**
     * Rows asked for per request. A reply with fewer rows than this ends paging.
     */
    public int pageSize = 20;
    /**
     * The latest load task. Null means no load has started yet, which onActivityCreated treats as
     * the first load.
     */
    public LoadTopicsTask loadTask;
    public View headerView;
    /**
     * 1 when a spacer header was added, otherwise 0. List positions count the header, so position
     * minus headerCount gives the adapter index.
     */
    public int headerCount;
    /**
     * Loading row at the end of the list. It is removed when paging ends and added again by the
     * reload paths.
     */
    public View footerView;
    /**
     * Used only to switch off the refresh spinner after a delay.
     */
    public final Handler handler = new Handler();
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Chooses which service query LoadTopicsTask runs. It is null if the argument is missing, in
     * which case no branch matches and the list ends up empty.
     */
    public DisplayMode displayMode;
    public String userName;
    public String userId;
    public String searchQuery;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    public MainActivity mainActivity;
    /**
     * Set only when the ARG_FORUM_ID argument is present. It is used by the Browse queries and
     * sent with new-topic requests.
     */
    public String forumId;
    public long moduleId;

    /**
     * The host activity must implement this. onAttach throws a ClassCastException with a message
     * when it does not.
     */
    public interface OnForumSelectedListener {
        public void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Draws two row kinds. Forum rows use a themed card layout with a title and icon, and topic
     * rows use the layout passed in as topicLayoutResId with counts, date, avatar and flag icons.
     */
    public class TopicAdapter extends ArrayAdapter<ForumItem> {
        public ApplicationContext appContext;
        public int layoutResId;
        public LayoutInflater inflater;

        /**
         * layoutResourceId is handed only to the superclass. getView inflates its own layouts, and
         * topic rows use topicLayoutResId.
         */
        public TopicAdapter(Context context, int layoutResourceId, List<ForumItem> data, int topicLayoutResId) {
            super(context, layoutResourceId, data);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = topicLayoutResId;
            this.inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // The item type's ordinal is the view type, so the list view recycles each row only
            // into a row of the same kind. The value must stay below getViewTypeCount, which is 2.
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            // Count of different types
            return 2;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row always has the same view type as this position, so the ViewHolder in
            // its tag fits this row kind.
            View row = convertView;
            final int type = getItemViewType(position);
            // Forum rows only set a title and icon.
            if (type == ForumItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;
                    if (row == null) {
                        // The theme is checked only when a row is inflated. A recycled row keeps
                        // the card variant it was first created with.
                        if (appContext.themeManager.isDarkTheme()) {
                            row = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            row = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.icon = row.findViewById(com.just.agentweb.R.id.icon);
                        holder.title = row.findViewById(com.just.agentweb.R.id.title);
                        row.setTag(holder);
                    } else {
                        holder = (ViewHolder) row.getTag();
                    }

                    ForumItem item = adapter.getItem(position);
                    holder.title.setText(item.name);
                    if (appContext.themeManager.isDarkTheme()) {
                        // The footer colour is used only when the module is read-only, the user is
                        // logged in and the forum is unread. In every other case the title colour
                        // is used, and the icon is tinted to match.
                        if (module.isReadOnly() && module.isLoggedIn() && !item.isRead) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (module.isReadOnly() && module.isLoggedIn() && !item.isRead) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    Logger.logError(ex);
                }
            } else {
                // Topic rows. Every flag and count below is set in both directions, because a
                // recycled row still carries the state of the item it showed before.
                try {
                    ViewHolder holder;
                    if (row == null) {
                        row = inflater.inflate(layoutResId, null, false);

                        holder = new ViewHolder();
                        holder.topicTitle = row.findViewById(R.id.topictitle);
                        holder.replyCount = row.findViewById(R.id.reply_num);
                        holder.replyIcon = row.findViewById(R.id.reply_icon);
                        holder.firstBreaker = row.findViewById(R.id.breaker);
                        holder.likeCount = row.findViewById(R.id.like_num);
                        holder.likeIcon = row.findViewById(R.id.like_icon);
                        holder.thirdBreaker = row.findViewById(R.id.breaker3);
                        holder.viewCount = row.findViewById(R.id.view_num);
                        holder.viewIcon = row.findViewById(R.id.view_icon);
                        holder.secondBreaker = row.findViewById(R.id.breaker2);
                        holder.subscribeIcon = row.findViewById(R.id.subscribe_icon);
                        holder.authorName = row.findViewById(R.id.topicauthor);
                        holder.shortContent = row.findViewById(R.id.shortcontent);
                        holder.timeText = row.findViewById(R.id.topictime);
                        holder.avatar = row.findViewById(R.id.usericon);
                        holder.stickyIcon = row.findViewById(R.id.topic_sticky);
                        holder.announceIcon = row.findViewById(R.id.topic_ann);
                        holder.closeIcon = row.findViewById(R.id.close);
                        holder.forumTitleLayout = row.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = row.findViewById(R.id.forumtitle);
                        row.setTag(holder);
                    } else {
                        holder = (ViewHolder) row.getTag();
                    }

                    ForumItem item = adapter.getItem(position);
                    if (appContext.themeManager.isDarkTheme()) {
                        if (module.isReadOnly() && module.isLoggedIn() && !item.isRead) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (module.isReadOnly() && module.isLoggedIn() && !item.isRead) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through bit is added or removed without touching the other paint
                    // flags, so a recycled row drops a strike left over from its earlier item.
                    if (item.isStruck) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.topicTitle.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeText.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));

                    } else {
                        holder.authorName.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeText.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The shown name falls back from authorName to authorDisplayName to
                    // authorLogin. With all three null the text is set to empty so an old name
                    // does not remain.
                    String authorName = item.authorName;
                    if (authorName == null) authorName = item.authorDisplayName;
                    if (authorName == null) authorName = item.authorLogin;
                    if (authorName == null) {
                        holder.authorName.setText("");
                    } else {
                        holder.authorName.setText(authorName);
                    }

                    // A count, its number and its icon appear only when the count is above zero,
                    // and zero hides them. The like count also switches its own separator,
                    // thirdBreaker.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.thirdBreaker.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.thirdBreaker.setVisibility(View.GONE);
                    }

                    // The post date is used first, then the last post date. A date on today's
                    // calendar day shows only the time, and any other date shows the date. Both
                    // use the device's default time zone.
                    Date displayDate = item.postDate;
                    if (displayDate == null)
                        displayDate = item.lastPostDate;

                    if (displayDate != null) {
                        holder.timeText.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(displayDate, new Date()))
                            holder.timeText.setText(DateUtils.formatTime(this.appContext, displayDate, TimeZone.getDefault()));
                        else
                            holder.timeText.setText(DateUtils.formatDate(this.appContext, displayDate, TimeZone.getDefault()));
                    } else {
                        // With no date the time view stays visible with empty text, so it still
                        // counts when the separators are chosen below.
                        holder.timeText.setVisibility(View.VISIBLE);
                        holder.timeText.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is parsed and loaded into the image view. Otherwise
                    // the theme's default avatar drawable is used.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.avatar.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatar.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatar.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announceIcon.setVisibility(View.GONE);
                    }

                    // Both separators are reset, then the visible fields among replies, views and
                    // time are counted. For example, replies 5, views 0 and a visible time give
                    // counts 2, which falls to the else branch and shows only the second
                    // separator. All three visible show both separators, and one shows neither.
                    holder.firstBreaker.setVisibility(View.GONE);
                    holder.secondBreaker.setVisibility(View.GONE);
                    int counts = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE)
                        counts++;

                    if (holder.viewCount.getVisibility() == View.VISIBLE)
                        counts++;

                    if (holder.timeText.getVisibility() == View.VISIBLE)
                        counts++;

                    if (counts == 3) {
                        holder.firstBreaker.setVisibility(View.VISIBLE);
                        holder.secondBreaker.setVisibility(View.VISIBLE);
                    } else if (counts == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.timeText.getVisibility() == View.GONE) {
                            holder.firstBreaker.setVisibility(View.VISIBLE);
                            holder.secondBreaker.setVisibility(View.GONE);
                        } else {
                            holder.firstBreaker.setVisibility(View.GONE);
                            holder.secondBreaker.setVisibility(View.VISIBLE);
                        }
                    }

                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    Logger.logError(ex);
                }
            }

            return row;
        }
    }

    /**
     * One holder class serves both row kinds. Forum rows fill only title and icon, and topic rows
     * fill the other fields.
     */
    public class ViewHolder {
        public TextView topicTitle;
        public TextView authorName;
        public TextView replyCount;
        public ImageView replyIcon;
        public ImageView firstBreaker;
        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView thirdBreaker;
        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView secondBreaker;
        public ImageView subscribeIcon;
        public SimpleDraweeView avatar;
        public TextView shortContent;
        public TextView timeText;
        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
        public TextView title;
        public ImageView icon;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds the list, the empty text, the progress bar, the floating button and the
        // swipe container. Later steps look these up from getView().
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            this.moduleId = args.getLong("ARG_MODULE_ID");
            this.userName = args.getString("ARG_USER_NAME");
            this.userId = args.getString("ARG_USER_ID");
            this.searchQuery = args.getString("ARG_SEARCH_QUERY");
            // The module is made active before it is fetched, and the load task works with the
            // returned module.
            appContext.forumService.setActiveModule(moduleId);
            this.module = appContext.forumService.getModule(this.moduleId);
            this.displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID"))
                this.forumId = args.getString("ARG_FORUM_ID");

            View view = getView();
            emptyView = view.findViewById(R.id.empty);
            listView = view.findViewById(R.id.list);

            //listview header view
            headerCount = 0;
            // A transparent spacer header is added only inside ForumSearchActivity or MainActivity
            // so the first row sits below the overlaid toolbar. Its height is the action bar
            // height plus 4dp, or 54dp in MainActivity. For example, a 168px action bar at density
            // 3 gives 168 + 162 = 330px.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int paddingDp = 4;
                if (getActivity() instanceof MainActivity) {
                    paddingDp += 50;
                }
                int padding = DimensionUtils.dpToPixels(appContext, paddingDp);
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + padding));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            //listview callbacks
            listView.setScrollViewCallbacks(this);

            //floating action button eventhandler
            fab = view.findViewById(R.id.float_action_button);
            try {
                // Both button colours come from the theme's colour string, and the pressed colour
                // is the normal colour darkened by 0.2. If the string cannot be parsed the error
                // is logged and the button keeps its default colours.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorShader.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                Logger.logError(ex);
            }

            // This uses the value onCreateOptionsMenu last set, and it is false if the menu has
            // not been built yet.
            if (fabEnabled) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // A user who is not logged in goes to sign-in. Otherwise the new-topic screen opens
            // with request code 4, which onActivityResult looks for.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!module.isLoggedIn()) {
                        Intent myIntent = new Intent(appContext, ForumSignInActivity.class);
                        myIntent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(myIntent);
                    } else {
                        Intent myIntent = new Intent(appContext, ForumNewTopicActivity.class);
                        myIntent.putExtra("ARG_MODULE_ID", moduleId);
                        myIntent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(myIntent, 4);
                    }
                }
            });

            //empty view
            listView.setVisibility(View.GONE);
            // Both views stay hidden until a load result decides which of them to show.
            emptyView.setVisibility(View.GONE);
            // Long presses on rows then go through onCreateContextMenu and onContextItemSelected.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // open forum/detail
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItemAtPosition counts the header, so the helpers are given position minus
                    // headerCount as the adapter index.
                    ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    if (item.type == ForumItem.ItemType.Forum) {
                        openForumItem(position - headerCount);
                    } else {
                        selectTopic(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Endless scrolling stops when paging has ended or before the list has laid
                    // out any rows.
                    if (!hasMore || visibleItemCount <= 0 || totalItemCount <= 0) return;

                    // Check if the last view is visible
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        // The next page starts only after the previous task has finished and
                        // nothing is loading. A null loadTask also blocks this path, because the
                        // first load starts elsewhere.
                        if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // The footer is attached only while more pages are expected. onPostExecute removes it
            // when paging ends.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // The fragment may be kept while its view is rebuilt, for example when it comes back
            // from the back stack. A finished task means the adapter can be attached again
            // directly. A task still running attaches its results itself in onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            // topic exists
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        //topic null
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                //first load
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            if (resultCode == 1) {
                if (adapter != null) {
                    // The old rows are removed, and both views are hidden until the reload shows
                    // one of them.
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                // With page at -1 the reload asks for page 0, so the top and announcement topics
                // are merged in again.
                page = -1;
                // Paging may have ended; the reload starts it again with its footer.
                if (!hasMore) listView.addFooterView(footerView);
                hasMore = true;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }


    /**
     * Called from onCreateOptionsMenu only when the host is MainActivity. It starts the search
     * view collapsed with a hint and the host activity's searchable settings, and sends submit and
     * close events to this fragment.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // Searchable settings are applied only when the search system service is available.
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        //search
        Intent myIntent = new Intent(appContext, ForumSearchActivity.class);
        myIntent.putExtra("ARG_MODULE_ID", moduleId);
        myIntent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(myIntent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnForumSelectedListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // Each time the fragment resumes it records a screen view, then connects the app-bar
        // search field if the host has one.
        super.onResume();
        appContext.analytics.trackScreen(ScreenName.FeedArticleView);

        TextView appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearchView != null) {
            appBarSearchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the app-bar field expands the search menu item that
                    // onCreateOptionsMenu stored.
                    searchMenuItem.expandActionView();
                }
            });

            // The app-bar field is shown only when the search mode setting is 2.
            if (appContext.settings.getSearchMode() == 2) {
                appBarSearchView.setVisibility(View.VISIBLE);
            } else {
                appBarSearchView.setVisibility(View.GONE);
            }
        }

        this.setMenuVisibility(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //register swipe refresh
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The refresh spinner is moved down by the action bar height plus 50dp, so it appears
        // below the overlaid toolbar, like the header spacer.
        int offset = getActionBarHeight() + DimensionUtils.dpToPixels(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, start + offset, end + offset);

        //add swipe refresh children
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        //set background
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onRefresh() {
        // swipe refresh
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 1000
        );

        // In Subscribed mode clearSubscriptions is called for the module before the reload.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumService.clearSubscriptions(this.moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            page = -1;
            // Paging may have ended; the reload starts it again with its footer.
            if (!hasMore) listView.addFooterView(footerView);
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            this.searchMenuItem = menu.findItem(R.id.menu_search);

            // Search
            int searchMode = appContext.settings.getSearchMode();
            if (searchMode == 1) {
                searchMenuItem.setVisible(true);
            }

            // If the user is not logged in and the module does not support search, the item is
            // hidden. Otherwise it is shown and wired to setupSearchView only inside MainActivity,
            // and hidden anywhere else. These checks override the earlier visibility from
            // searchMode.
            if (!module.isLoggedIn() && !module.supportsSearch()) {
                // search unavailable
                searchMenuItem.setVisible(false);
            } else {
                // search available
                searchMenuItem.setVisible(true);

                // Associate searchable configuration with the SearchView
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);
            // The new-thread item and the floating button are both enabled only in Browse mode.
            // fab must already have been found in onActivityCreated.
            newThreadItem.setVisible(displayMode == DisplayMode.Browse);
            this.fabEnabled = displayMode == DisplayMode.Browse;
            if (fabEnabled) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // Icons are tinted white when the action bar background calls for a white contrast
            // colour, and grey600 otherwise.
            if (ColorUtils.parseContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconUtils.tintMenuItem(appContext, refreshItem, com.just.agentweb.R.color.white);

                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tintMenuItem(appContext, newThreadItem, com.just.agentweb.R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintMenuItem(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconUtils.tintMenuItem(appContext, refreshItem, R.color.grey600);

                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tintMenuItem(appContext, newThreadItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
            }

            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            // The subscribe option is hidden in the options menu. Subscribing is offered in the
            // row context menu.
            subscribeItem.setVisible(false);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.menu_new_thread) {
            if (!module.isLoggedIn()) {
                Intent myIntent = new Intent(appContext, ForumSignInActivity.class);
                myIntent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(myIntent);
            } else {
                Intent myIntent = new Intent(appContext, ForumNewTopicActivity.class);
                myIntent.putExtra("ARG_MODULE_ID", moduleId);
                myIntent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(myIntent, 4);
            }
        } else if (menuItemId == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumService.clearSubscriptions(this.moduleId);
                }

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                // Paging may have ended; the reload starts it again with its footer.
                if (!hasMore) listView.addFooterView(footerView);
                hasMore = true;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Decides whether forumId opens a topic list or another forum browser, and pushes the choice
     * onto the parent fragment's child back stack in the same container. A forum counts as a leaf
     * when it is not a category and no forum in the module has it as parentId.
     */
    public void openForum(Long moduleId, String forumId, final String sourceForumId) {
        try {
            ForumModule module = appContext.forumService.getModule(moduleId);
            Forum forum = appContext.forumService.getForum(moduleId, forumId);
            // An unknown forum id does nothing.
            if (forum == null)
                return;

            // look for forums below this one
            boolean containsSubForum = false;
            if (!forum.isCategory) {
                for (Forum f : module.forums) {
                    if (f.parentId.equals(forumId)) {
                        containsSubForum = true;
                        break;
                    }
                }
            }

            // The && is evaluated before the ||, so a topic list opens for a leaf forum, or
            // whenever sourceForumId equals forumId. openForumItem passes "-1", so for it only the
            // leaf test applies.
            if (!forum.isCategory && !containsSubForum || sourceForumId.equals(forumId)) {
                // topic
                ForumTopicFragment newFragment = new ForumTopicFragment();
                Bundle arg = new Bundle();
                arg.putString("ARG_FORUM_ID", forumId);
                arg.putLong("ARG_MODULE_ID", moduleId);
                arg.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                newFragment.setArguments(arg);
                // This needs a parent fragment. Adding to the back stack lets the back button
                // return to the current list.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {
                // forum
                ForumBrowseFragment newFragment = new ForumBrowseFragment();
                Bundle arg = new Bundle();
                // The browse fragment reads different argument keys from the ones this fragment
                // uses.
                arg.putString("ForumId", forumId);
                arg.putLong("ModuleId", moduleId);
                newFragment.setArguments(arg);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * itemPosition is an adapter index, so the caller has already removed the header offset.
     */
    public final void openForumItem(int itemPosition) {
        try {
            ForumItem item = adapter.getItem(itemPosition);
            openForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Loads the page after page. Results are kept in fields between the background step and the UI
     * step, and each instance runs once, so every load creates a new task.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public List<Topic> topics;
        public List<Forum> forums;
        public List<Topic> topTopics;
        public List<Topic> announcements;
        /**
         * True unless a StartedBy or RepliedBy result reports a failure. Other modes signal
         * failure only through the Boolean result.
         */
        public boolean succeeded = true;
        public String errorMessage;

        @Override
        public void onPreExecute() {
            // The full-screen progress bar appears only when there are no rows yet. Later pages
            // rely on the footer row instead.
            loading = true;
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(final Void... args) {
            try {
                // The page number is read when the task starts. page itself moves forward only in
                // onPostExecute after success, so a failed load asks for the same page again.
                int pageId = page + 1;
                // The module's forum list and topics cache are loaded only when they are missing.
                // Before the cache loads, stored credentials are saved to the service when it is
                // not already authenticated.
                if (module.forums == null) {
                    appContext.forumService.loadForums(moduleId);
                }

                if (module.topicsCache == null) {
                    if (!appContext.forumService.isAuthenticated()) {
                        final String username = appContext.accountHelper.getUsername(module);
                        final String password = appContext.accountHelper.getPassword(module);
                        appContext.forumService.saveCredentials(username, password);
                    }

                    appContext.forumService.loadTopicsCache(moduleId);
                }

                // On page 0, Browse also fetches the "TOP" and "ANN" topic lists, and
                // onPostExecute merges them above the regular topics.
                if (displayMode == DisplayMode.Browse) {
                    if (pageId == 0) {
                        topTopics = appContext.forumService.getTopics(moduleId, forumId, pageId, pageSize, "TOP");
                        announcements = appContext.forumService.getTopics(moduleId, forumId, pageId, pageSize, "ANN");
                    }
                    topics = appContext.forumService.getTopics(moduleId, forumId, pageId, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumService.getSubscribedTopics(moduleId, pageId, pageSize);
                    // Subscribed forums are fetched only with page 0, so the forum rows appear
                    // once, at the top.
                    if (pageId == 0) {
                        appContext.forumService.loadSubscribedForums(moduleId);
                        forums = appContext.forumService.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumService.getParticipatedTopics(moduleId, pageId, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumService.getUnreadTopics(moduleId, pageId, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumService.getTimelineTopics(moduleId, pageId, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // These modes make one call without a page number, so hasMore is cleared. The
                    // result's succeeded flag and message feed the failure path in onPostExecute.
                    ForumService.ForumPageResult result = appContext.forumService.getStartedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.topics;
                        succeeded = result.succeeded;
                        errorMessage = result.errorMessage;
                    }

                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumService.ForumPageResult result = appContext.forumService.getRepliedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.topics;
                        succeeded = result.succeeded;
                        errorMessage = result.errorMessage;
                    }

                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumService.searchTopics(moduleId, pageId, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                Logger.logError(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(final Void... args) {
        }

        @Override
        public void onPostExecute(final Boolean result) {
            try {
                // A fragment that is no longer attached ignores the result.
                if (!isAdded()) return;

                // On a reported failure the message is shown if there is one. Rows already loaded
                // stay visible, and the empty view appears only when there are none.
                if (!succeeded) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    //fade out progress
                    fadeOutProgress();
                    return;
                }

                if (result != null && result) {
                    // With neither topics nor forums there is nothing to show, so the empty view
                    // appears.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);

                        //fade out progress
                        fadeOutProgress();
                    } else {
                        // Subscribed forums can come back without a topic list.
                        if (topics == null) topics = new ArrayList<Topic>();
                        // page moves from -1 to 0 here, before the check, so only the first page
                        // merges the extra lists.
                        page++;
                        if (page == 0) {
                            // Struck topics are skipped, and each kept one is inserted at index 0,
                            // which reverses each list. Announcements go in after the top topics,
                            // so they end up above them. Tops [A,B], announcements [X,Y] and
                            // regular [r] give [Y,X,B,A,r].
                            if (topTopics != null && topTopics.size() > 0) {
                                for (Topic topic : topTopics) {
                                    if (topic.isStruck) continue;
                                    topic.isSticky = true;
                                    topics.add(0, topic);
                                }
                            }

                            if (announcements != null && announcements.size() > 0) {
                                for (Topic topic : announcements) {
                                    if (topic.isStruck) continue;
                                    topic.isAnnouncement = true;
                                    topics.add(0, topic);
                                }
                            }
                        }

                        // Forum rows are placed before topic rows.
                        List<ForumItem> items = new ArrayList<ForumItem>();
                        if (forums != null && forums.size() > 0) {
                            for (Forum forum : forums) {
                                ForumItem item = new ForumItem();
                                item.type = ForumItem.ItemType.Forum;
                                item.forumId = forum.id;
                                item.name = forum.title;
                                item.isRead = forum.isRead;
                                items.add(item);
                            }
                        }

                        for (Topic topic : topics) {
                            ForumItem item = new ForumItem();
                            item.type = ForumItem.ItemType.Topic;
                            item.forumId = topic.forumId;
                            item.topicId = topic.topicId;
                            item.title = topic.title;
                            item.isSticky = topic.isSticky;
                            item.isAnnouncement = topic.isAnnouncement;
                            item.isClosed = topic.isClosed;
                            item.isStruck = topic.isStruck;
                            item.replyCount = topic.replyCount;
                            item.isRead = topic.isRead;
                            item.viewCount = topic.viewCount;
                            item.authorName = topic.authorName;
                            item.authorDisplayName = topic.authorDisplayName;
                            item.authorLogin = topic.authorLogin;
                            item.likeCount = topic.likeCount;
                            item.postDate = topic.postDate;
                            item.lastPostDate = topic.lastPostDate;
                            item.shortContent = topic.shortContent;
                            item.avatarUrl = topic.avatarUrl;
                            item.isSubscribed = topic.isSubscribed;
                            item.replyUserId = topic.replyUserId;
                            item.forumTitle = topic.forumTitle;
                            item.lastPostUrl = topic.lastPostUrl;
                            item.topicUrl = topic.topicUrl;
                            item.isHot = topic.isHot;
                            item.isLocked = topic.isLocked;
                            item.isPinned = topic.isPinned;
                            items.add(item);
                        }

                        // The first result creates the adapter with the themed topic layout. Later
                        // pages are appended, and the adapter is attached again if the list has
                        // lost it.
                        if (adapter == null) {
                            // first load
                            if (appContext.themeManager.isDarkTheme()) {
                                adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                            } else {
                                adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                            }
                            listView.setAdapter(adapter);
                        } else {
                            //append
                            adapter.addAll(items);
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                        }

                        // The size includes the top and announcement topics merged on page 0. For
                        // example, 18 regular topics plus 3 top topics gives 21, which is at least
                        // 20, so paging continues.
                        if (topics.size() < pageSize) {
                            hasMore = false;
                        }

                        if (!hasMore) {
                            // With no more pages the loading footer is removed. The reload paths
                            // add it back.
                            listView.removeFooterView(footerView);
                        }

                        if (adapter == null || adapter.getCount() == 0) {
                            // topic null
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            // topic exists
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                        // After the first page the list moves to the first row below the header.
                        if (page == 0) {
                            listView.setSelectionAfterHeaderView();
                        }

                        // loading is cleared only on this path.
                        loading = false;

                        //fade out progress
                        fadeOutProgress();
                    }
                } else {
                    // A false result means an exception was thrown, so the standard error toast is
                    // shown and the list is hidden.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                    //fade out progress
                    fadeOutProgress();
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
    }

    /**
     * Toggles the subscription of the topic at an adapter index. The item's flag is flipped before
     * the service call and flipped back if the call fails.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ForumService.SubscribeResult> {
        public int position;
        public ForumItem item;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Cancellation is requested when the row is missing or is not a topic.
            showProgressBar();

            try {
                item = adapter.getItem(position);
                if (item == null || item.type != ForumItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }

        @Override
        public ForumService.SubscribeResult doInBackground(final Void... params) {
            try {
                // The flag is flipped first, so the next row redraw already shows the new state.
                if (item.isSubscribed) {
                    // unsubscribe
                    item.isSubscribed = false;
                    return appContext.forumService.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    // subscribe
                    item.isSubscribed = true;
                    return appContext.forumService.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                Logger.logError(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(final ForumService.SubscribeResult result) {
            // The progress bar fades out in every case. A failed or null result restores the flag,
            // redraws the rows and shows either the service's message or the standard error text.
            fadeOutProgress();
            if (result == null || !result.succeeded) {
                // The flag was flipped before the call: put it back and redraw the row.
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.errorMessage))
                    Toast.makeText(getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (!getUserVisibleHint()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                // toggleSubscribe gets the raw list position and removes the header offset itself,
                // while shareTopic gets the adapter index.
                toggleSubscribe(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {

                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {

                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {

                return true;
            }

            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            Logger.logError(ex);
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            ForumItem item = adapter.getItem(info.position - headerCount);
            if (item.title != null)
                menu.setHeaderTitle(item.title);

            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (!module.isLoggedIn()) {
                toggleSubscribeItem.setVisible(false);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * The item is stored in the app-wide selection before the host is told about it. Missing items
     * and forum rows are ignored.
     */
    public final void selectTopic(int itemPosition) {
        try {
            ForumItem item = adapter.getItem(itemPosition);
            if (item == null) return;
            if (item.type != ForumItem.ItemType.Topic) return;

            appContext.selection.selectedItem = item;
            listener.onForumSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Sends plain text made of the title, a blank line and the link text built by ForumService,
     * through the system share chooser. Errors and Exceptions are both logged.
     */
    public final void shareTopic(int itemPosition) {
        try {
            ForumItem item = adapter.getItem(itemPosition);
            if (item == null) return;
            if (item.type != ForumItem.ItemType.Topic) return;

            String shareUrl = ForumService.buildShareText(module, item.topicId, item.title, item.forumId, item.isAnnouncement);
            Intent myIntent = new Intent();
            myIntent.setAction(Intent.ACTION_SEND);
            myIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            String shareBody = item.title + "\n\n" + shareUrl;
            myIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            myIntent.setType("text/plain");
            startActivity(Intent.createChooser(myIntent, getString(R.string.share)));
        } catch (Exception ex) {
            Logger.logError(ex);
        } catch (Error ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Takes a raw list position. The on-screen subscribe icon is switched at once from the current
     * flag, before the task flips the flag, and then the task runs with the adapter index.
     */
    public final void toggleSubscribe(int itemPosition) {
        try {
            ForumItem item = adapter.getItem(itemPosition - headerCount);
            if (item.isSubscribed) {
                // hide subscribe icon
                View row = getChildViewAt(itemPosition);
                ImageView subscribeIcon = row.findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            } else {
                // show subscribe icon
                View row = getChildViewAt(itemPosition);
                ImageView subscribeIcon = row.findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }

            SubscribeTask task = new SubscribeTask(itemPosition - headerCount);
            task.execute();
        } catch (Exception ex) {
            Logger.logError(ex);
        } catch (Error ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Shows the full-screen progress bar. fadeOutProgress hides it again.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Sets the progress bar to GONE when the fade ends, so it does not reappear once the animation
     * has finished.
     */
    public class ProgressFadeListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Nothing happens when the view is gone.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progress = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressFadeListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Turns a list position into an index among the visible child views, or returns null when the
     * position is off screen. For example, with the first visible position at 10, position 12 is
     * child 2.
     */
    public final View getChildViewAt(int position) {
        try {
            final int firstListItemPosition = listView.getFirstVisiblePosition();
            final int lastListItemPosition = listView.getLastVisiblePosition();
            if (position < firstListItemPosition || position > lastListItemPosition) {
                return null;
            } else {
                final int childIndex = position - firstListItemPosition;
                return listView.getChildAt(childIndex);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }

        return null;
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabEnabled) {
                if (!fab.isHidden()) {
                    fab.hide(true);
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabEnabled) {
                if (fab.isHidden()) {
                    fab.show(true);
                }
            }
        }

        if (mainActivity != null) {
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

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Reads actionBarSize from the activity theme in pixels, giving -1 when it is not set. The
     * header height and the refresh offset use it, and the TypedArray is recycled after use.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] {com.just.agentweb.R.attr.actionBarSize};
        TypedArray arr = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarHeight = arr.getDimensionPixelSize(0, -1);
        arr.recycle();

        return actionBarHeight;
    }
}
