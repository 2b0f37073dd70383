package app.feed.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zambia.news.latest.R;

/** Item click and long-click listeners for a RecyclerView; one instance per view, kept as its tag. */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    public final RecyclerView recyclerView;
    public OnItemClickListener onItemClickListener;
    public OnItemLongClickListener onItemLongClickListener;

    public final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener == null) {
                return;
            }
            int position = recyclerView.getChildAdapterPosition(v);
            if (position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    public final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener == null) {
                return false;
            }
            int position = recyclerView.getChildAdapterPosition(v);
            return position != RecyclerView.NO_POSITION && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
        }
    };

    public final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            view.setOnClickListener(onClickListener);
            view.setOnLongClickListener(onLongClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    public ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
        // Rows attached before now get the listeners too.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            attachListener.onChildViewAttachedToWindow(recyclerView.getChildAt(i));
        }
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }
}
