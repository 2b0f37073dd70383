/*
 * Builds a vertical stack of tappable rows from a menu resource, so a menu can sit inside a bottom
 * sheet. inflateMenu reads the resource into a MenuBuilder, skips hidden items, and adds one row
 * per remaining item, coloured for the dark or light theme. A tap on a row passes that row's item
 * to the listener given at construction.
 */
package app.feed.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.widget.ImageViewCompat;

import com.zambia.news.latest.R;

import java.util.List;

/**
 * The item menu shown in a bottom sheet: one row per visible item of a menu resource.
 */
public class BottomSheetMenuView extends LinearLayout {

    /** How the rows are laid out. */
    public enum Style {LIST}

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public final OnMenuItemClickListener listener;
    /**
     * Chooses the row text colour and the icon tint.
     */
    public final boolean dark;

    /**
     * Rows one under the other (style LIST, the only one); the caller gives no title (null).
     */
    public BottomSheetMenuView(Context context, Style style, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
    }

    /**
     * Fills the sheet from menuRes, leaving out the items whose ids are in hiddenIds and the items the
     * menu itself marks invisible.
     */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        // Clears earlier rows, so a second call replaces the sheet's rows instead of appending.
        removeAllViews();
        Context context = getContext();
        int textColor = context.getResources().getColor(dark ? R.color.feeditem_title_dark : R.color.feeditem_title_light);
        LayoutInflater inflater = LayoutInflater.from(context);
        // MenuBuilder serves as a plain Menu, so the resource can be read without a toolbar or
        // popup.
        MenuBuilder menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // hiddenIds must not be null.
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) {
                continue;
            }
            View row = inflater.inflate(R.layout.feeditem_menu_sheet_row, this, false);
            TextView text = row.findViewById(R.id.feeditem_menu_title);
            text.setText(item.getTitle());
            text.setTextColor(textColor);
            ImageView icon = row.findViewById(R.id.feeditem_menu_icon);
            // Only items with an icon set the icon view and make it visible; the icon is tinted to
            // the text colour.
            if (item.getIcon() != null) {
                icon.setImageDrawable(item.getIcon());
                ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(textColor));
                icon.setVisibility(View.VISIBLE);
            }
            // item is a fresh final variable on each pass, so every row reports its own item.
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }
}
