/*
 * On each tap, not at construction, decides whether the host fragment has a child back stack to
 * pop. Only when it has none, or is no longer attached, does the tap open the activity's drawer.
 */
package app.listener;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * Toolbar navigation click: goes back one level inside the fragment, or opens the drawer at its top.
 */
public class GobackToolbarListener implements View.OnClickListener {

    public MainActivity activity;
    public Fragment fragment;

    public GobackToolbarListener(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // isAdded is checked first, because getChildFragmentManager throws when the fragment is
        // not attached.
        if (fragment.isAdded() && fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            fragment.getChildFragmentManager().popBackStack();
        } else {
            activity.openDrawer();
        }
    }
}
