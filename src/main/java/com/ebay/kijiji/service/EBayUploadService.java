/*
 * Turns queued picture items into picture URLs and reports each outcome by local broadcast. Each
 * intent carries an UploadQueueItem: its retry counter in items is set to 0, and doFileUpload runs
 * on a fixed thread pool. Paths starting with http become a URL without any upload. Other paths
 * are posted as JPEG and the XML reply is parsed into an EBayPicture. Failures are retried on a
 * timer up to MAX_RETRY times before the item is marked FAIL, and each finished item goes out
 * through dispatchMessage.
 */
package com.ebay.kijiji.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ebay.kijiji.activity.postad.PostAdSession;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.model.ad.EBayPicLink;
import com.ebay.kijiji.model.ad.EBayPicture;
import com.ebay.kijiji.model.ad.UploadQueueItem;
import com.ebay.kijiji.model.ad.UploadQueueItem.QueueItemStatus;
import com.ebay.kijiji.network.NetworkManager;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.handler.ConnectionResponseHandler;
import com.ebay.kijiji.parser.picture.EBayPictureXMLParser;
import com.ebay.kijiji.utils.FunctionUtils;
import com.squareup.okhttp.ResponseBody;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EBayUploadService extends IntentService {
	
	private static final String TAG_UPLOAD_IMAGE = "TAG_UPLOAD_IMAGE";
	private EBayApplication application;
	private ThreadPoolExecutor executor;
	/**
	 * Retry count per item, read and written from both pool threads and Timer threads, so every
	 * access is synchronized on the map itself.
	 */
	private HashMap<UploadQueueItem,Integer>items;
	public static final String UPLOAD_REQUEST = "UPLOAD_REQUEST";
	
	public static final String UPLOAD_REQUEST_COMPLETE = "UPLOAD_REQUEST_COMPLETE";
	
	public static final String UPLOAD_REQUEST_RESULT = "UPLOAD_REQUEST_RESULT";
	
	private static final long RETRY_INTERVAL = 200;
	
	private static final int MAX_RETRY = 3;

	public EBayUploadService() {
		super("");
		int coreCount = Runtime.getRuntime().availableProcessors();
		// Core and maximum size are equal, so the pool keeps a fixed 2 × cores threads, for
		// example 8 on a 4-core device; the unbounded queue holds extra uploads rather than
		// rejecting them.
		executor = new ThreadPoolExecutor(coreCount * 2,
				coreCount * 2, 120, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		items = new HashMap<UploadQueueItem, Integer>();
		application = (EBayApplication) getApplication();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final UploadQueueItem item = (UploadQueueItem) intent.getExtras().get(UPLOAD_REQUEST);		
		synchronized (items) {
			items.put(item, 0);
		}
		// Handing the upload to the pool lets onHandleIntent return at once, so several uploads
		// run in parallel instead of one after another on the IntentService thread.
		executor.execute(new Runnable() {
			public void run() {
				doFileUpload(item);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown lets queued uploads finish but accepts no new tasks; retries call doFileUpload
		// from a Timer thread rather than through the pool.
		executor.shutdown();
	}

	private void dispatchMessage(UploadQueueItem item){
		Intent intent = new Intent(UPLOAD_REQUEST_COMPLETE).putExtra(UPLOAD_REQUEST_RESULT, item);
		LocalBroadcastManager.getInstance(EBayUploadService.this).sendBroadcast(intent);
	}

	public void doFileUpload(final UploadQueueItem item) {

		if(!FunctionUtils.checkConnectivity()){
			item.status = QueueItemStatus.NETWORK_FAIL;
			dispatchMessage(item);
			return;
		}

		if(item != null && item.path != null){
			// A path beginning with http, in any letter case, is already remote, so it is only
			// rewritten to a picture URL and reported COMPLETED without uploading.
			if( item.path.toLowerCase().startsWith("http")){
				EBayPicLink link = new EBayPicLink();
				link.setHref(item.path);
				link.setRel("normal");

				item.url = EBayPicLink.getPicURL(20, link.getHref());
				item.status = QueueItemStatus.COMPLETED;

				dispatchMessage(item);
			}else{
				uploadImage(item.path, new ObjectResponseHandler<EBayPicture>() {
					@Override
					public void onSuccess(EBayPicture ebayPicture) {
						// A reply that parses to null counts as a failed picture and is reported
						// at once, without going through the retry logic in onFailure.
						if (ebayPicture != null) {

							item.url = ebayPicture.getExtraLarge();
							item.status = QueueItemStatus.COMPLETED;
							GA.trackEvent(PostAdSession.getInstance().getEditMode() ? "EditAdDetails" : "PostAdDetails", "AddImageSuccess", PostAdSession.getInstance().getCD(), null);
						}	else {	
							item.status = QueueItemStatus.FAIL;
							GA.trackEvent(PostAdSession.getInstance().getEditMode() ? "EditAdDetails" : "PostAdDetails", "AddImageFail", PostAdSession.getInstance().getCD(), null);
						}				

						dispatchMessage(item);
					}

					@Override
					public void onFailure(EBayResponseException e) {
						final int count;
						synchronized (items) {
							count = items.get(item);
						}
						// Starting from 0, counts 0, 1 and 2 each schedule another attempt after
						// RETRY_INTERVAL ms and store count + 1; at 3 the item is marked FAIL, so
						// a file is posted at most four times.
						if( count < MAX_RETRY){
							Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									doFileUpload(item);
								}
							}, RETRY_INTERVAL);
							synchronized (items) {
								items.put(item,count + 1);
							}
						}else{
							item.status = QueueItemStatus.FAIL;

							GA.trackEvent(PostAdSession.getInstance().getEditMode() ? "EditAdDetails" : "PostAdDetails", "AddImageFail", e != null ? e.getLocalizedMessage() : "", PostAdSession.getInstance().getCD(), null);

							dispatchMessage(item);
						}
					}

				}, TAG_UPLOAD_IMAGE);
				final Integer attempts;
				synchronized (items) {
					attempts = items.get(item);
				}
				// The attempt event fires only while the counter still reads 0; retries run after
				// the counter has been raised, so they add no further attempt events.
				if(items != null && attempts == 0)
					GA.trackEvent(PostAdSession.getInstance().getEditMode() ? "EditAdDetails" : "PostAdDetails", "AddImageAttempt", PostAdSession.getInstance().getCD(), null);
			}
		}
	}

	private void uploadImage(String filePath, final ObjectResponseHandler<EBayPicture> handler, String tag) {
		// Posts the file as JPEG with the authorization header and tag, then parses the XML body
		// into an EBayPicture; a parse error is passed to handler.onFailure, so it takes the same
		// retry path as a network failure.
		NetworkManager.getInstance().postFile("https://api.classifieds.example/api/pictures", filePath, NetworkManager.MEDIA_TYPE_JPG, new ConnectionResponseHandler() {

			@Override
			public void onSuccess(ResponseBody responseBody) {
				EBayPictureXMLParser parser = new EBayPictureXMLParser(
						EBayApplication.context);
				try {
					EBayPicture picture = parser.parsePicture(responseBody
							.byteStream(), "https://api.classifieds.example/api/pictures");
					handler.onSuccess(picture);
				} catch (EBayResponseException e) {
					handler.onFailure(e);
				}
			}

			@Override
			public void onFailure(EBayResponseException exception) {
				handler.onFailure(exception);
			}
		}, NetworkManager.getInstance().getAuthorizationHeader(), tag);
	}
}
