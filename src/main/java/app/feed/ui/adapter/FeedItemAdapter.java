/*
 * Turns a list of feed items, with null entries for the spacer and the ad slots, into RecyclerView
 * rows, and keeps those rows in step with the list. getItemViewType picks a layout for each
 * position and onCreateViewHolder inflates it. onBindViewHolder then either sizes a spacer or ad
 * row, or hands the item to bindItem, which fills in text, colours, spacing, pictures and the
 * download or play status. The list is held by reference, so addItems, removeItem and replaceItems
 * change or swap the caller's list and then send the matching change notice. The paused flag links
 * setPaused and loadImage: while it is set, rows get no picture, and switching back rebinds every
 * row.
 */
package app.feed.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.offline.Download;
import com.zambia.news.latest.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.core.util.Logger;

/**
 * Rows of the feed list. The list holds null entries: the one at position 0 is the spacer under the
 * toolbar (view type 0), the others are ad slots (view type -1). An item row's view type is the id of
 * its layout, so rows of different lists can share one recycled view pool.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {

    /**
     * App layout resource ids are positive, so item view types can never equal 0 or -1.
     */
    public static final int TYPE_SPACER = 0;
    public static final int TYPE_AD = -1;

    /**
     * Read for the theme in the constructor, and for the player's current item and state in
     * bindStatus.
     */
    public final ApplicationContext appContext;
    /**
     * Kept as given, not copied, and may contain nulls; getItemViewType turns each null into a
     * spacer or ad row.
     */
    public List<FeedItem> items;
    /** The list's own module; null for All, Search from All and Downloads. */
    public final Module module;
    /**
     * Looked up by id in sourceName; either table may be null, and then only the item's own feed
     * and the list's module name are used.
     */
    public final Hashtable<Long, Feed> feedsById;
    public final Hashtable<Long, Module> modulesById;
    /**
     * Layout of every item row that does not take the three-picture layout; the id doubles as that
     * row's view type.
     */
    public final int layoutResId;
    /** Layout for items with three or more images; -1 when the list has none. */
    public final int layout3ThumbResId;
    /**
     * Gap between rows in pixels; each row gets half of it on every side, and a card's elevation
     * is half of it too.
     */
    public final int spacingPx;
    public final boolean isGrid;
    public final boolean showDescription;
    /**
     * Matched as text in bindItem and aspectRatio: "FLAT" anywhere in the name flattens cards, and
     * "TILE" or an "_X2"/"_X3" ending sets the picture shape.
     */
    public final String layoutName;
    public final boolean showAds;
    /**
     * Adapter position of the first ad slot: the rows between the spacer and it are the first row of
     * items (column count + 1).
     */
    public final int firstAdPosition;
    /**
     * Read once here, so a theme change only shows in a newly built adapter.
     */
    public final boolean darkTheme;
    /**
     * Written by setPaused and read by loadImage on every bind.
     */
    public boolean paused;

    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutResId, int layout3ThumbResId, int spacingPx,
                           boolean isGrid, boolean showDescription, String layoutName, boolean showAds, int firstAdPosition) {
        // The application object must be an ApplicationContext, or this cast throws.
        this.appContext = (ApplicationContext) context.getApplicationContext();
        // A null list becomes an empty one, so getItemCount and addItems work from the start.
        this.items = items != null ? items : new ArrayList<FeedItem>();
        this.module = module;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        this.layoutResId = layoutResId;
        this.layout3ThumbResId = layout3ThumbResId;
        this.spacingPx = spacingPx;
        this.isGrid = isGrid;
        this.showDescription = showDescription;
        // The default "LIST" matches none of the special names, so cards keep their elevation and
        // pictures are 16:9 unless isGrid is set.
        this.layoutName = layoutName != null ? layoutName : "LIST";
        this.showAds = showAds;
        this.firstAdPosition = firstAdPosition;
        this.darkTheme = appContext.themeManager.isDarkTheme();
    }

    /**
     * Looks up its views once. Spacer and ad layouts leave the fields null and thumbnails empty,
     * which is harmless because only item rows reach bindItem. Item layouts must have title,
     * source, date, star and the status views, since these are used without null checks;
     * description and pictures are optional.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;
        public TextView source;
        public TextView date;
        public ImageView star;
        public SimpleDraweeView[] thumbnails;
        public View statusRow;
        public ProgressBar downloadProgress;
        public TextView downloadStatus;
        public TextView playState;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            description = view.findViewById(R.id.feeditem_description);
            source = view.findViewById(R.id.feeditem_source);
            date = view.findViewById(R.id.feeditem_date);
            star = view.findViewById(R.id.feeditem_star);
            // Only the picture views this layout has are kept, in order, so thumbnails holds 0 to
            // 3 entries and bindThumbnails pairs entry i with image i.
            List<SimpleDraweeView> found = new ArrayList<>();
            for (int id : new int[]{R.id.feeditem_thumbnail, R.id.feeditem_thumbnail2, R.id.feeditem_thumbnail3}) {
                SimpleDraweeView thumbnail = view.findViewById(id);
                if (thumbnail != null) {
                    // The scale type is set once here rather than on every bind.
                    thumbnail.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                    found.add(thumbnail);
                }
            }
            thumbnails = found.toArray(new SimpleDraweeView[0]);
            statusRow = view.findViewById(R.id.feeditem_status_row);
            downloadProgress = view.findViewById(R.id.feeditem_download_progress);
            downloadStatus = view.findViewById(R.id.feeditem_download_status);
            playState = view.findViewById(R.id.feeditem_play_state);
        }
    }

    /** The entry at position, or null for a spacer, an ad slot or a position outside the list. */
    public FeedItem getItem(int position) {
        // Out-of-range positions return null, just like spacer and ad entries.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        // Counts the null spacer and ad entries as rows.
        return items.size();
    }

    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * Appends after the current end and reports only that range, so existing rows are not rebound.
     * For example, 20 items plus 10 new ones report positions 20 to 29. Null or empty input sends
     * no notice.
     */
    public void addItems(List<FeedItem> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    /**
     * Swaps in the given list, or a new empty one for null, and rebinds every row, because old and
     * new positions cannot be matched.
     */
    public void replaceItems(List<FeedItem> newItems) {
        items = newItems != null ? newItems : new ArrayList<FeedItem>();
        notifyDataSetChanged();
    }

    public void removeItem(FeedItem item) {
        int position = indexOf(item);
        if (position >= 0) {
            items.remove(position);
            // Only the removed position is reported, so the rows after it shift up without being
            // rebound.
            notifyItemRemoved(position);
        }
    }

    public void updateItem(FeedItem item) {
        int position = indexOf(item);
        if (position >= 0) {
            // Rebinds just this row, for example after its read or starred state changed on the
            // same object.
            notifyItemChanged(position);
        }
    }

    /** Position of the item itself, else of the entry with its id; -1 when neither is listed. */
    public int indexOf(FeedItem item) {
        if (item == null) {
            return -1;
        }
        // The identity pass comes first: it finds the exact object, even when the item's id is
        // null.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        // The id pass finds a reloaded copy, that is, a different object with the same id. Null
        // entries are skipped.
        if (item.getFeedItemId() != null) {
            for (int i = 0; i < items.size(); i++) {
                FeedItem entry = items.get(i);
                if (entry != null && item.getFeedItemId().equals(entry.getFeedItemId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Pauses or resumes row image loading. On resume the rows are bound again, so the pictures of rows
     * bound meanwhile load and changes made while away (an article opened and marked read) show.
     */
    public void setPaused(boolean paused) {
        // True only on a change from paused to running, so calling setPaused(false) twice rebinds
        // only once.
        boolean resumed = this.paused && !paused;
        this.paused = paused;
        try {
            // Fresco is only touched once it has been initialized. A failure is logged, and the
            // flag and the rebind still take effect.
            if (Fresco.hasBeenInitialized()) {
                if (paused) {
                    Fresco.getImagePipeline().pause();
                } else {
                    Fresco.getImagePipeline().resume();
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
        if (resumed) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = getItem(position);
        if (item == null) {
            // A null at position 0 is the spacer; a null anywhere else is an ad slot.
            return position == 0 ? TYPE_SPACER : TYPE_AD;
        }
        // For example, when a three-picture layout is given, an item with 3 or more images takes
        // it, while one with 2 images takes layoutResId.
        if (layout3ThumbResId != -1 && item.getImages() != null && item.getImages().size() >= 3) {
            return layout3ThumbResId;
        }
        return layoutResId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int resId;
        if (viewType == TYPE_SPACER) {
            resId = R.layout.feeditem_spacer_row;
        } else if (viewType == TYPE_AD) {
            resId = R.layout.feeditem_ad_placeholder_row;
        } else {
            // Any other view type is a layout id, which getItemViewType returned for an item row,
            // so it is inflated directly.
            resId = viewType;
        }
        return new ViewHolder(inflater.inflate(resId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The holder's own view type is used, so a spacer or ad row is never handed to bindItem.
        int viewType = holder.getItemViewType();
        if (viewType == TYPE_SPACER) {
            return;
        }
        if (viewType == TYPE_AD) {
            // Ad stand-in: a plain placeholder while ads are shown, a collapsed row otherwise.
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            int height = showAds ? holder.itemView.getResources().getDimensionPixelSize(R.dimen.feeditem_ad_placeholder_height) : 0;
            // Params are set only when the height differs, which avoids a layout pass on every
            // rebind.
            if (params.height != height) {
                params.height = height;
                holder.itemView.setLayoutParams(params);
            }
            return;
        }
        try {
            // An exception while binding one item is logged instead of crashing the list; the row
            // keeps whatever was set before the failure.
            bindItem(holder, getItem(position), position);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    public void bindItem(ViewHolder holder, FeedItem item, int position) {
        Context context = holder.itemView.getContext();
        // Spacing is applied first, so it holds even if a later step throws.
        applySpacing(holder, position);
        // Card layouts get the theme's card colour and, unless the layout name contains "FLAT", an
        // elevation of half the spacing; for example, 16 px spacing gives 8 px.
        if (holder.itemView instanceof CardView) {
            CardView card = (CardView) holder.itemView;
            card.setCardBackgroundColor(context.getResources().getColor(darkTheme ? R.color.feeditem_card_dark : R.color.feeditem_card_light));
            // The flat layouts share their file with the raised ones.
            card.setCardElevation(layoutName.contains("FLAT") ? 0 : spacingPx / 2f);
        }
        int titleColor = context.getResources().getColor(darkTheme ? R.color.feeditem_title_dark : R.color.feeditem_title_light);
        int metaColor = context.getResources().getColor(darkTheme ? R.color.feeditem_meta_dark : R.color.feeditem_meta_light);

        // Read items are dimmed, unread ones bold.
        holder.title.setText(item.getTitle() != null ? item.getTitle().trim() : "");
        holder.title.setTextColor(titleColor);
        // Typeface and alpha are set both ways on every bind, because a recycled row may have
        // shown an item in the other read state.
        holder.title.setTypeface(null, item.getIsRead() ? Typeface.NORMAL : Typeface.BOLD);
        holder.title.setAlpha(item.getIsRead() ? 0.55f : 1f);

        // Only some item layouts have a description view.
        if (holder.description != null) {
            // Hidden when descriptions are turned off or when nothing is left after stripping the
            // HTML.
            String text = showDescription ? plainText(item.getDescription()) : "";
            holder.description.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            holder.description.setText(text);
            holder.description.setTextColor(metaColor);
        }
        holder.source.setText(sourceName(item));
        holder.source.setTextColor(metaColor);
        Date date = item.getPubDate();
        // Shown relative to the current time with at least minute resolution and abbreviated. The
        // text only changes when the row is bound again; a null date shows empty.
        holder.date.setText(date == null ? "" : DateUtils.getRelativeTimeSpanString(date.getTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        holder.date.setTextColor(metaColor);
        holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        bindThumbnails(holder, item);
        bindStatus(holder, item, context);
    }

    /** Half the spacing on every side; the first row under the spacer gets the full spacing on top. */
    public void applySpacing(ViewHolder holder, int position) {
        // Only margin params can carry the spacing; any other kind is left unchanged.
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            int half = spacingPx / 2;
            // Between two rows the gaps add up, half plus half, to the full spacing; rows above
            // firstAdPosition get the full spacing on top to match. For example, with spacing 16
            // and firstAdPosition 3, positions 1 and 2 get top 16 and all later rows get top 8.
            int top = position < firstAdPosition ? spacingPx : half;
            // Margins are set only when they changed, which avoids a relayout on every bind.
            if (margins.leftMargin != half || margins.rightMargin != half || margins.topMargin != top || margins.bottomMargin != half) {
                margins.setMargins(half, top, half, half);
                holder.itemView.setLayoutParams(margins);
            }
        }
    }

    /** The feed's title; else the name of the feed's module; else the list's module name. */
    public String sourceName(FeedItem item) {
        Feed feed = null;
        if (item.getFeed() != null) {
            // The copy held in feedsById, found through the embedded feed's id, is preferred; the
            // embedded feed is used when the id or table is missing or has no entry.
            feed = item.getFeed().getFeedId() != null && feedsById != null ? feedsById.get(item.getFeed().getFeedId()) : null;
            if (feed == null) {
                feed = item.getFeed();
            }
        }
        if (feed != null && !TextUtils.isEmpty(feed.getTitle())) {
            return feed.getTitle();
        }
        if (feed != null && feed.getModuleId() != null && modulesById != null) {
            Module feedModule = modulesById.get(feed.getModuleId());
            if (feedModule != null && !TextUtils.isEmpty(feedModule.getName())) {
                return feedModule.getName();
            }
        }
        // Last fallback; the result is an empty string when no name is found.
        return module != null && module.getName() != null ? module.getName() : "";
    }

    /** The item's images in order, one per picture of the row. */
    public void bindThumbnails(ViewHolder holder, FeedItem item) {
        List<String> images = item.getImages();
        // The loop runs over the picture views, not the images. Extra images are ignored, and a
        // view without a matching image gets a null url; for example, two images and three views
        // leave the third empty.
        for (int i = 0; i < holder.thumbnails.length; i++) {
            SimpleDraweeView thumbnail = holder.thumbnails[i];
            String url = images != null && i < images.size() ? images.get(i) : null;
            // Pictures whose layout leaves the height open take it from the width.
            if (thumbnail.getLayoutParams() != null && thumbnail.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                thumbnail.setAspectRatio(aspectRatio());
            }
            // Grid cells and 3-picture rows keep an empty picture area so pictures line up; other rows drop it.
            thumbnail.setVisibility(TextUtils.isEmpty(url) && !isGrid && holder.thumbnails.length < 3 ? View.GONE : View.VISIBLE);
            // loadImage also clears a picture left over from the row's previous item.
            loadImage(thumbnail, url);
        }
    }

    /** Width to height of the main picture: tiles 3:4, grid cells square, narrow cards 4:3, wide cards 16:9. */
    public float aspectRatio() {
        // TILE is checked first, so it applies even in a grid; for example, a tile is 0.75 wide
        // per unit of height.
        if (layoutName.equals("TILE")) {
            return 0.75f;
        }
        if (isGrid) {
            return 1f;
        }
        // For example, a name ending in "_X3" gives 4/3, about 1.33, while a plain name outside a
        // grid gives 16/9, about 1.78.
        if (layoutName.endsWith("_X2") || layoutName.endsWith("_X3")) {
            return 4f / 3f;
        }
        return 16f / 9f;
    }

    /** Rows bound while paused get no picture until the resume binds them again. */
    public void loadImage(SimpleDraweeView view, String url) {
        // setController(null) clears whatever the recycled view showed, so an empty url or a
        // paused list never shows a previous item's picture.
        if (TextUtils.isEmpty(url) || paused) {
            view.setController(null);
        } else {
            view.setImageURI(url);
        }
    }

    /**
     * Fills the status row from the item's download fields and the app's player; the whole row
     * hides when no progress, no download text and no play state apply.
     */
    public void bindStatus(ViewHolder holder, FeedItem item, Context context) {
        // Download state and percentage are kept up to date by the list's poll of the download tracker.
        String downloadText = null;
        boolean showProgress = false;
        // Items without an enclosure link never show download status, whatever their DownloadState
        // holds.
        if (item.getEnclosureLink() != null) {
            switch (item.DownloadState) {
                case Download.STATE_QUEUED:
                    downloadText = context.getString(R.string.feeditem_download_queued);
                    break;
                case Download.STATE_STOPPED:
                    downloadText = context.getString(R.string.feeditem_download_paused);
                    break;
                case Download.STATE_DOWNLOADING:
                case Download.STATE_RESTARTING:
                    showProgress = true;
                    // A negative percentage means unknown, so no text is shown and the bar below
                    // runs indeterminate with progress 0; for example, -1 gives a spinning bar and
                    // no label.
                    if (item.PercentDownloaded >= 0) {
                        downloadText = context.getString(R.string.feeditem_download_percent, (int) item.PercentDownloaded);
                    }
                    break;
                case Download.STATE_COMPLETED:
                    downloadText = context.getString(R.string.feeditem_download_done);
                    break;
                case Download.STATE_FAILED:
                    downloadText = context.getString(R.string.feeditem_download_failed);
                    break;
                default:
                    break;
            }
        }
        // Visibility is set on every bind, so a recycled row drops the bar of its previous item.
        holder.downloadProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        if (showProgress) {
            holder.downloadProgress.setIndeterminate(item.PercentDownloaded < 0);
            holder.downloadProgress.setProgress(Math.max(0, Math.round(item.PercentDownloaded)));
        }
        holder.downloadStatus.setVisibility(downloadText != null ? View.VISIBLE : View.GONE);
        // With a null text the view is already hidden above.
        holder.downloadStatus.setText(downloadText);

        // The row takes the play state of the app's player, so the list's poll stops rebinding it.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        // A row not playing always stores state 0, so an earlier state never sticks to it.
        item.playState = item.isPlaying ? appContext.playState : 0;
        if (item.isPlaying) {
            holder.playState.setVisibility(View.VISIBLE);
            // Only buffering gets its own label; every other state of the playing item reads as
            // playing.
            holder.playState.setText(item.playState == Player.STATE_BUFFERING ? R.string.feeditem_buffering : R.string.feeditem_playing);
        } else {
            holder.playState.setVisibility(View.GONE);
        }
        // The row collapses entirely when none of the three parts applies.
        holder.statusRow.setVisibility(showProgress || downloadText != null || item.isPlaying ? View.VISIBLE : View.GONE);
    }

    /** Summary text of an HTML description: tags and embedded objects dropped, whitespace collapsed. */
    public static String plainText(String html) {
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        // Images and other embedded objects become the object character U+FFFC, which is replaced
        // by a space before collapsing. For example, text, an image, then more text becomes two
        // words separated by one space.
        String text = Html.fromHtml(html).toString().replace('\uFFFC', ' ');
        // Runs of spaces and line breaks from paragraphs and line tags collapse to single spaces.
        return text.replaceAll("\\s+", " ").trim();
    }
}
