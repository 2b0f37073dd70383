/*
 * Keeps a map from media URI to the DownloadManager's downloads. The constructor attaches the
 * listener and then fills the map from the download index. The listener then replaces or removes
 * entries, and download inserts a queued placeholder for each new request. getDownload and
 * getDownloads prefer the manager's current downloads, which carry live progress, over the stored
 * map entries. The map has no locking, so every call is assumed to run on the thread the listener
 * uses.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.util.LinkedHashMap;
import java.util.Map;

import app.core.util.Logger;

/**
 * The downloads of the DownloadManager by media URI: loaded from its index at start and kept current
 * from its listener (main thread).
 */
public class DownloadTracker {

    private final DownloadManager downloadManager;
    /**
     * One entry per request URI in insertion order, where a later put for the same URI replaces
     * the earlier entry.
     */
    private final LinkedHashMap<Uri, Download> downloads = new LinkedHashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // The listener is added before the index is read.
        downloadManager.addListener(new DownloadManagerListener());
        loadDownloads();
    }

    /**
     * Adds a progressive download of url whose request id is id and whose data is the title.
     * A progressive file needs no track selection, so fm, ext and renderersFactory are not used.
     */
    public void download(FragmentManager fm, String id, String title, String url, String ext, RenderersFactory renderersFactory) {
        try {
            // A bad url or a failed addDownload is logged and leaves the map unchanged.
            DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url))
                    .setData(Util.getUtf8Bytes(title != null ? title : ""))
                    .build();
            downloadManager.addDownload(request);
            // Until the manager reports it, the new download counts as queued (the state it starts in).
            if (!downloads.containsKey(request.uri)) {
                // The same time is used for start and update, and the length is unknown until the
                // manager reports it.
                long now = System.currentTimeMillis();
                downloads.put(request.uri, new Download(request, Download.STATE_QUEUED, now, now, C.LENGTH_UNSET,
                        Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE));
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /** The current download of url (with live progress while it runs), or null. */
    public Download getDownload(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // A current download wins over the stored entry for the same URI.
        for (Download download : downloadManager.getCurrentDownloads()) {
            if (uri.equals(download.request.uri)) {
                return download;
            }
        }
        // Returns null when neither the manager nor the map knows the URI.
        return downloads.get(uri);
    }

    public Map<Uri, Download> getDownloads() {
        // A copy, so callers can change the result without touching the tracker, and current
        // downloads then overwrite their stored entries.
        LinkedHashMap<Uri, Download> result = new LinkedHashMap<>(downloads);
        for (Download download : downloadManager.getCurrentDownloads()) {
            result.put(download.request.uri, download);
        }
        return result;
    }

    private void loadDownloads() {
        // try-with-resources closes the cursor even when reading fails.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    private class DownloadManagerListener implements DownloadManager.Listener {

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            // Replaces any placeholder that download stored for the same URI.
            downloads.put(download.request.uri, download);
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            downloads.remove(download.request.uri);
        }
    }
}
