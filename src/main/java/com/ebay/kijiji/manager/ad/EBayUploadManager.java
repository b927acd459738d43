/*
 * Tracks image uploads by local file path. addQueue starts EBayUploadService once for each new
 * path, queuing a PENDING item. The receiver registered in the constructor swaps in the result
 * item whenever a local "UPLOAD_REQUEST_COMPLETE" broadcast arrives. isQueueCompleted and
 * getImageURLs read those statuses, stopQueue marks PENDING items as FAIL, and
 * retryNetworkFailItems resends NETWORK_FAIL items. waitForQueueCompleted polls isQueueCompleted
 * on its own thread and reports to a listener.
 */
package com.ebay.kijiji.manager.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.model.ad.UploadQueueItem;
import com.ebay.kijiji.model.ad.UploadQueueItem.QueueItemStatus;
import com.ebay.kijiji.service.EBayUploadService;

import java.util.ArrayList;

public class EBayUploadManager {

    private static EBayUploadManager mUploadManager = null;

    public static synchronized EBayUploadManager getInstance() {
        if (mUploadManager == null) {
            mUploadManager = new EBayUploadManager();
        }

        return mUploadManager;
    }

    /**
     * Holds at most one item per path, because addQueue returns early on a duplicate.
     */
    private ArrayList<UploadQueueItem> queue = new ArrayList<UploadQueueItem>();

    public EBayUploadManager() {
        super();
        IntentFilter uploadIntentFilter = new IntentFilter("UPLOAD_REQUEST_COMPLETE");
        EBayUploadBroadcastReceiver mEBayUploadBroadcastReceiver = new EBayUploadBroadcastReceiver();
        // Registered with LocalBroadcastManager, so results only arrive from broadcasts sent
        // through that manager in this process.
        LocalBroadcastManager.getInstance(EBayApplication.context).registerReceiver(mEBayUploadBroadcastReceiver, uploadIntentFilter);
    }

    /**
     * Returns false as soon as any matching item is neither COMPLETED nor FAIL, so NETWORK_FAIL
     * counts as unfinished. Null paths and paths not in the queue are treated as done, so an empty
     * list gives true.
     */
    public boolean isQueueCompleted(ArrayList<String> paths) {
        for (String path : paths) {
            for (UploadQueueItem queueItem : queue) {
                if(path == null)
                    continue;
                if (path.equals(queueItem.path)) {
                    if (!(queueItem.status == QueueItemStatus.COMPLETED || queueItem.status == QueueItemStatus.FAIL)){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void addQueue(String path) {
        for (UploadQueueItem queueItem : queue) {
            if (queueItem.path.equals(path))
                return;
        }

        UploadQueueItem item = new UploadQueueItem();
        item.path = path;
        item.status = QueueItemStatus.PENDING;

        Intent mIntent = new Intent(EBayApplication.context, EBayUploadService.class);

        // The same Intent is kept in item.service so that retryNetworkFailItems can resend it
        // later.
        mIntent.putExtra("UPLOAD_REQUEST", item);
        EBayApplication.context.startService(mIntent);
        item.service = mIntent;

        queue.add(item);
    }

    /**
     * Only COMPLETED items with a non-null url contribute, in the order of paths. Unmatched paths
     * are skipped, so the result can be shorter than paths.
     */
    public ArrayList<String> getImageURLs(ArrayList<String> paths) {
        ArrayList<String> urls = new ArrayList<String>();
        for (String path : paths) {
            for (UploadQueueItem queueItem : queue) {
                if(path == null)
                    continue;
                if (path.equals(queueItem.path)) {
                    if (queueItem.url == null || queueItem.status != QueueItemStatus.COMPLETED){
                        continue;
                    }
                    urls.add(queueItem.url);
                }
            }
        }

        return urls;
    }

    public void retryNetworkFailItems() {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).status == QueueItemStatus.NETWORK_FAIL) {
                // Resends the stored intent; the item's status changes only when a new result
                // broadcast arrives.
                EBayApplication.context.startService(queue.get(i).service);
            }
        }
    }

    public void stopQueue() {
        for (int i = 0; i < queue.size(); i++) {
            // Only PENDING becomes FAIL, which lets isQueueCompleted treat those items as
            // finished; all other statuses are kept.
            queue.get(i).status = (queue.get(i).status == QueueItemStatus.PENDING ? QueueItemStatus.FAIL : queue.get(i).status);
        }
    }

    public void resetQueue() {
        queue.clear();
    }

    public class EBayUploadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            UploadQueueItem item = (UploadQueueItem) intent.getExtras().get("UPLOAD_REQUEST_RESULT");

            for (int i = 0; i < queue.size(); i++) {
                // Every queue entry with a matching path is replaced by the service's result item,
                // which brings in its status and url.
                if (queue.get(i).path.equals(item.path)) {
                    queue.set(i, item);
                }
            }
        }

    }

    /**
     * waitForQueueCompleted uses its own listener parameter rather than this field.
     */
    private UploadStatusListener listener;

    public UploadStatusListener getListener() {
        return listener;
    }

    public void setListener(UploadStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Polls every 500 ms, up to 300 times (about 150 seconds), then reports false; an interrupt
     * also reports false. The listener is called on the polling thread. For example, if uploads
     * finish after three polls, true is reported after about 1.5 seconds.
     */
    public void waitForQueueCompleted(final ArrayList<String> paths, final UploadStatusListener listener) {
        Thread t = new Thread() {

            public void run() {
                int count = 0;
                while (!isQueueCompleted(paths)) {
                    try {
                        if (count < 300) {
                            Thread.sleep(500);
                            count++;
                        } else {
                            listener.OnQueueStatus(false);
                            return;
                        }
                    } catch (InterruptedException e) {
                        listener.OnQueueStatus(false);
                        return;
                    }
                }
                listener.OnQueueStatus(true);

            }
        };
        t.start();
    }

    public interface UploadStatusListener {
        public void OnQueueStatus(boolean completed);
    }
}
