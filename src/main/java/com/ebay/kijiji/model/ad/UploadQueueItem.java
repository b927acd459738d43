/*
 * Tracks one file upload: its status, local path, a url and the service Intent.
 */
package com.ebay.kijiji.model.ad;

import android.content.Intent;

import java.io.Serializable;

public class UploadQueueItem implements Serializable {

    public enum QueueItemStatus {
        PENDING, UPLOADING, COMPLETED, FAIL, NETWORK_FAIL
    }

    public QueueItemStatus status;
    public String path;
    public String url;
    public Intent service;
}
