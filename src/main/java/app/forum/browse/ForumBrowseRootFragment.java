/*
 * Hosts a frame in which one module's forum browse fragments stack, creating the root-level
 * ForumBrowseFragment once. The module id is read from the arguments in onCreateView and passed on
 * when that fragment is made. onResume installs a toolbar listener bound to this fragment.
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

import app.listener.GobackToolbarListener;
import app.core.util.Logger;

/**
 * Hosts the forum browse fragments
 */
public class ForumBrowseRootFragment extends Fragment {

    public long moduleId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A missing arguments bundle throws here.
        moduleId = args.getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Post the fragment loading to the message queue
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isAdded())
                        return;

                    // Check to see if we have retained the fragment which handles
                    // loading the Forum.
                    Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");

                    // If not retained, create the browse fragment
                    if (fragment == null) {
                        fragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        fragment.setArguments(args);
                        // Retained so its finished load and adapter survive activity recreation,
                        // letting the tag lookup above find it instead of creating another.
                        fragment.setRetainInstance(true);
                        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                        trans.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        trans.commit();
                    }
                }
            }, 0);

        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);

            MainActivity activity = (MainActivity)getActivity();
            // Set on every resume, so the listener is installed again whenever this fragment comes
            // back to the foreground.
            activity.setToolbarListener(new GobackToolbarListener(activity, this));
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

}
