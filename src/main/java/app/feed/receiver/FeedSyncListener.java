package app.feed.receiver;

import android.content.Intent;

public interface FeedSyncListener {
    void syncFeeds();

    void onDownloadBroadcast(Intent intent);
}
