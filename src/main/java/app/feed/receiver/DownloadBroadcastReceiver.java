package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the broadcast a sync sends after saving new items (ApplicationContext.downloadAction) to its listener.
 */
public class DownloadBroadcastReceiver extends BroadcastReceiver {
    public final FeedSyncListener listener;

    public DownloadBroadcastReceiver(FeedSyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onDownloadBroadcast(intent);
    }
}
