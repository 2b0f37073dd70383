/*
 * Gives a forum topic list its own child fragment manager. The fragment inflates a frame, and on
 * the next main-loop turn places a ForumTopicFragment in it with a copy of its own arguments.
 * Screens opened from that list can then stack in the child back stack. onResume installs a
 * GobackToolbarListener, so the toolbar button pops that stack before it falls back to the drawer.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.zambia.news.latest.R;

import app.core.util.Logger;
import app.listener.GobackToolbarListener;

/**
 * Hosts a forum topic list of one mode (Subscribed, Unread, ...), so that the rows it opens go
 * deeper in its own back stack.
 */
public class ForumTopicRootFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posting with no delay moves the child transaction out of onActivityCreated onto the next
        // main-loop turn.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The fragment may have been removed before the post runs; without a host, the
                // child transaction is skipped.
                if (!isAdded())
                    return;
                // After recreation the retained child is found by its tag, so a second topic list
                // is not added on top of it.
                if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
                    // ARG_MODULE_ID, ARG_DISPLAY_MODE, ARG_USER_NAME and ARG_USER_ID are handed on.
                    Fragment fragment = new ForumTopicFragment();
                    // The child gets a copy, so its arguments stay separate from this fragment's
                    // own.
                    fragment.setArguments(new Bundle(getArguments()));
                    fragment.setRetainInstance(true);
                    FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                    trans.replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
                    trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    trans.commit();
                }
            }
        }, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            MainActivity activity = (MainActivity) getActivity();
            // Reinstalled on every resume, because other screens put their own navigation listener
            // on the shared toolbar.
            activity.setToolbarListener(new GobackToolbarListener(activity, this));
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }
}
