package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.zambia.news.latest.R;

import java.util.Arrays;

import app.core.util.Logger;

/**
 * Lets the user pick the list layout of a module. The choice is saved for a stored module (moduleId
 * above 0) and passed to the listener; a Preview's own module is only re-laid out. Without a module
 * (as in a search from All) nothing is changed.
 */
public class LayoutPickerDialogFragment extends DialogFragment {

    /** The layout names FeedArticleListFragment.setupLayout knows, in the order of feeditem_layout_entries. */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "CARD", "CARD_FLAT", "CARD_MAGAZINE",
            "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2",
            "CARD_MAGAZINE_FLAT_X3", "GRID", "GRID_COMPACT", "TILE"};

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    public DialogInterface.OnDismissListener dismissListener;

    public static LayoutPickerDialogFragment newInstance() {
        return new LayoutPickerDialogFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        String current = module != null ? module.getLayout() : null;
        if (current == null) {
            current = appContext.settings.getDefaultLayout();
        }
        int checked = Arrays.asList(LAYOUTS).indexOf(current);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.feeditem_layout_picker_title)
                .setSingleChoiceItems(R.array.feeditem_layout_entries, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectLayout(appContext, LAYOUTS[which]);
                        dismiss();
                    }
                })
                .create();
    }

    public void selectLayout(ApplicationContext appContext, String layout) {
        if (module == null) {
            return;
        }
        try {
            if (moduleId != null && moduleId > 0) {
                appContext.feedRepository.saveModuleLayout(moduleId, layout);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
            return;
        }
        if (listener != null) {
            listener.onLayoutSelected(layout);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
