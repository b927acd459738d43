/*
 * Keeps this device registered for chat push notifications. init loads a stored registration token
 * and, if it is empty, fetches one from FirebaseInstanceId on an AsyncTask and saves it. updateGCM
 * and removeGCM send a POST or a DELETE to the notifications endpoint. Their XML bodies come from
 * getPostGCMXML and getDeleteGCMXML, each call is tracked under a tag in the given
 * EBayAPIRequestManager, and results go to an ObjectResponseHandler. updateUserDeviceId PUTs an
 * ACTIVE or INACTIVE device record to a users endpoint keyed by mRegId, so it does nothing until
 * init or the background registration has stored a token.
 */
package com.ebay.kijiji.manager;

import android.os.AsyncTask;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.network.NetworkManager;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.handler.ConnectionResponseHandler;
import com.ebay.kijiji.utils.MemoryUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

public class EBayNotificationManager {
    /**
     * Passed to NetworkManager.put by updateUserDeviceId, in the same argument slot where
     * updateGCM and removeGCM pass an absolute request tag.
     */
    private static final String NETWORKFLAG = "EBayNotificationManager";
    private static EBayNotificationManager notificationManager = null;

    /**
     *  App Single Pattern
     */
    public static synchronized EBayNotificationManager getInstance() {
        // Created on first use; the method is synchronized on the class, so concurrent first calls
        // still end up sharing one instance.
        if (notificationManager == null) {
            notificationManager = new EBayNotificationManager();
        }
        return notificationManager;
    }

    private static final String SENDER_ID = "YOUR_SENDER_ID";


    public static final String PUSH_TYPE = "PUSH_TYPE";
    public final static String PUSH_MESSAGE = "com.ebay.kijiji.actions.PUSH_MESSAGE";
    public final static String PUSH_PROMOTION = "com.ebay.kijiji.actions.PUSH_PROMOTION";
    public static final String NOTIFICATION_META_PROMOTION_URL = "URL";
    public static final String NOTIFICATION_META_MESSAGE_CONVERSATION_ID = "CONVERSATION_ID";
    public static final String NOTIFICATION_META_MESSAGE_AD_ID = "ad-id";

    /**
     * Registration token held in memory and persisted under "GC_REG_ID"; null or empty means no
     * token yet, which turns updateUserDeviceId into a no-op.
     */
    private String mRegId;

    public enum LoginType {
        LOGIN, LOGOUT
    }

    public void init() {
        // Any exception thrown while reading storage or checking the value is printed and
        // swallowed, so init never throws and mRegId keeps whatever was assigned.
        try {
            mRegId = MemoryUtils.getStringData("GC_REG_ID");
            if (mRegId.isEmpty()) {
                registerInBackground();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void registerInBackground() {
        // The token fetch runs on an AsyncTask worker, so mRegId is written from that thread; no
        // callback is made, and callers only see the result later through getRegId.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // Checked again because mRegId may have been filled in between scheduling the task
                // and running it.
                if (mRegId == null || mRegId.isEmpty()) {
                    mRegId = FirebaseInstanceId.getInstance().getToken();
                }
                Log.d("GCM related: " + mRegId);
                // Saved under the same key init reads, so a later init skips registration once a
                // non-empty token has been stored.
                MemoryUtils.saveData("GC_REG_ID", mRegId);
                return null;
            }
        }.execute(null, null, null);

    }

    /**
     * Get RegID
     */
    public String getRegId() {
        // May still be null or empty while the background registration has not finished.
        return mRegId;
    }


    /**
     *  Update ecg notification GCM Token
     */
    public void updateGCM(final ObjectResponseHandler handler, String deviceID, String userId, final EBayAPIRequestManager requestManager, String currentTag) {
        // The tag is registered with the request manager before the request is sent; the failure
        // callback removes it again.
        requestManager.addRequest(currentTag);
        Log.i("GCM", "updating notification token");
        Log.i("GCM urlFinal:", "https://api.marketplace.example/api/notifications");
        // The token placed in the body is read from storage under "gcm_token", a separate key from
        // the "GC_REG_ID" value held in mRegId.
        String gcmToken = MemoryUtils.getStringData("gcm_token");
        NetworkManager.getInstance().post(
                "https://api.marketplace.example/api/notifications",
                RequestBody.create(NetworkManager.MEDIA_TYPE_XML,getPostGCMXML(gcmToken,deviceID,userId)),
                new ConnectionResponseHandler() {

                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        // The response body is not passed on; the handler always receives null on
                        // success.
                        handler.onSuccess(null);

                    }

                    @Override
                    public void onFailure(EBayResponseException exception) {
                        handler.onFailure(exception);
                        requestManager.removeRequest(currentTag);
                    }

                }, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(currentTag));

    }

    /**
     *  Remove ecg notification GCM Token
     */
    public void removeGCM(final ObjectResponseHandler handler, String deviceID, String userId, final EBayAPIRequestManager requestManager, String currentTag) {
        requestManager.addRequest(currentTag);
        String gcmToken = MemoryUtils.getStringData("gcm_token");

        // The XML body is the last argument here, whereas post takes the body as its second
        // argument.
        NetworkManager.getInstance().delete(
                "https://api.marketplace.example/api/notifications",
                new ConnectionResponseHandler() {

                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        // Any exception thrown by the handler's onSuccess is caught and ignored
                        // here.
                        try {
                            handler.onSuccess(null);
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onFailure(EBayResponseException exception) {
                        handler.onFailure(exception);
                        requestManager.removeRequest(currentTag);
                    }

                }, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(currentTag),RequestBody.create(NetworkManager.MEDIA_TYPE_XML, getDeleteGCMXML(gcmToken,deviceID,userId)));

    }

    /**
     * Builds the subscription body by plain concatenation: the namespace header, the device id,
     * the token as uuid, push-service "gcm", and one PUSH / CHATMESSAGE notification for the user.
     * Arguments are appended as-is with no XML escaping, and a null argument becomes the text
     * "null". For example, deviceID "d1" and token "t1" produce
     * "<notif:deviceid>d1</notif:deviceid><notif:uuid>t1</notif:uuid>" after the header.
     */
    private String getPostGCMXML(String gcmToken,String deviceID, String userId){
        StringBuffer urlXmlBuffer = new StringBuffer("<notif:notifications  xmlns:types=\"http://www.marketplace.example/schema/types/v1\" xmlns:cat=\"http://www.marketplace.example/schema/category/v1\" xmlns:loc=\"http://www.marketplace.example/schema/location/v1\" xmlns:ad=\"http://www.marketplace.example/schema/ad/v1\" xmlns:feat=\"http://www.marketplace.example/schema/feature/v1\" xmlns:attr=\"http://www.marketplace.example/schema/attribute/v1\" xmlns:pic=\"http://www.marketplace.example/schema/picture/v1\" xmlns:user=\"http://www.marketplace.example/schema/user/v1\" xmlns:rate=\"http://www.marketplace.example/schema/rate/v1\" xmlns:reply=\"http://www.marketplace.example/schema/reply/v1\" xmlns:feed=\"http://www.marketplace.example/schema/feed/v1\" xmlns:counter=\"http://www.marketplace.example/schema/counter/v1\" xmlns:sug=\"http://www.marketplace.example/schema/suggestion/v1\" xmlns:notif=\"http://www.marketplace.example/schema/notifications/v1\">");
        urlXmlBuffer.append("<notif:deviceid>");
        urlXmlBuffer.append(deviceID);
        urlXmlBuffer.append("</notif:deviceid>");
        urlXmlBuffer.append("<notif:uuid>");
        urlXmlBuffer.append(gcmToken);
        urlXmlBuffer.append("</notif:uuid>");
        urlXmlBuffer.append("<notif:push-service>");
        urlXmlBuffer.append("gcm");
        urlXmlBuffer.append("</notif:push-service>");
        urlXmlBuffer.append("<notif:notification>");
        urlXmlBuffer.append("<notif:notificationType>");
        urlXmlBuffer.append("<notif:value>");
        urlXmlBuffer.append("PUSH");
        urlXmlBuffer.append("</notif:value>");
        urlXmlBuffer.append("</notif:notificationType>");
        urlXmlBuffer.append("<notif:notificationFeatureType>");
        urlXmlBuffer.append("<notif:value>");
        urlXmlBuffer.append("CHATMESSAGE");
        urlXmlBuffer.append("</notif:value>");
        urlXmlBuffer.append("</notif:notificationFeatureType>");
        urlXmlBuffer.append("<notif:user-id>");
        urlXmlBuffer.append(userId);
        urlXmlBuffer.append("</notif:user-id>");
        urlXmlBuffer.append("</notif:notification>");
        urlXmlBuffer.append("</notif:notifications>");
        return urlXmlBuffer.toString();
    }

    /**
     * Same layout as the POST body, except that the notification element also carries an id
     * attribute set to userId, alongside the user-id element.
     */
    private String getDeleteGCMXML(String gcmToken,String deviceID, String userId){
        StringBuffer urlXmlBuffer = new StringBuffer("<notif:notifications  xmlns:types=\"http://www.marketplace.example/schema/types/v1\" xmlns:cat=\"http://www.marketplace.example/schema/category/v1\" xmlns:loc=\"http://www.marketplace.example/schema/location/v1\" xmlns:ad=\"http://www.marketplace.example/schema/ad/v1\" xmlns:feat=\"http://www.marketplace.example/schema/feature/v1\" xmlns:attr=\"http://www.marketplace.example/schema/attribute/v1\" xmlns:pic=\"http://www.marketplace.example/schema/picture/v1\" xmlns:user=\"http://www.marketplace.example/schema/user/v1\" xmlns:rate=\"http://www.marketplace.example/schema/rate/v1\" xmlns:reply=\"http://www.marketplace.example/schema/reply/v1\" xmlns:feed=\"http://www.marketplace.example/schema/feed/v1\" xmlns:counter=\"http://www.marketplace.example/schema/counter/v1\" xmlns:sug=\"http://www.marketplace.example/schema/suggestion/v1\" xmlns:notif=\"http://www.marketplace.example/schema/notifications/v1\">");
        urlXmlBuffer.append("<notif:deviceid>");
        urlXmlBuffer.append(deviceID);
        urlXmlBuffer.append("</notif:deviceid>");
        urlXmlBuffer.append("<notif:uuid>");
        urlXmlBuffer.append(gcmToken);
        urlXmlBuffer.append("</notif:uuid>");
        urlXmlBuffer.append("<notif:push-service>");
        urlXmlBuffer.append("gcm");
        urlXmlBuffer.append("</notif:push-service>");
        urlXmlBuffer.append("<notif:notification id=\"");
        urlXmlBuffer.append(userId);
        urlXmlBuffer.append("\">");
        urlXmlBuffer.append("<notif:notificationType>");
        urlXmlBuffer.append("<notif:value>");
        urlXmlBuffer.append("PUSH");
        urlXmlBuffer.append("</notif:value>");
        urlXmlBuffer.append("</notif:notificationType>");
        urlXmlBuffer.append("<notif:notificationFeatureType>");
        urlXmlBuffer.append("<notif:value>");
        urlXmlBuffer.append("CHATMESSAGE");
        urlXmlBuffer.append("</notif:value>");
        urlXmlBuffer.append("</notif:notificationFeatureType>");
        urlXmlBuffer.append("<notif:user-id>");
        urlXmlBuffer.append(userId);
        urlXmlBuffer.append("</notif:user-id>");
        urlXmlBuffer.append("</notif:notification>");
        urlXmlBuffer.append("</notif:notifications>");
        return urlXmlBuffer.toString();
    }

    /**
     *  Update GCM token of device at the old ecg notification API
     */
    public void updateUserDeviceId(final LoginType type, String userId, final ObjectResponseHandler handler) {
        // When there is no token, nothing is sent and the handler is never called.
        if (mRegId != null && !mRegId.isEmpty()) {
            String updateUrl = "https://app.marketplace.example/kpi/v1/users/%userId%/device/%deviceId%";
            // Url for update Android GCM ID
            updateUrl = updateUrl.replace("%userId%", userId);
            // The device segment is the singleton's token. For example, userId "42" and token
            // "abc" give ".../users/42/device/abc".
            updateUrl = updateUrl.replace("%deviceId%", EBayNotificationManager.getInstance().getRegId());
            Log.d("old GCM register url: " + updateUrl);
            StringBuilder gcmDeviceBuffer = new StringBuilder("");
            gcmDeviceBuffer.append("<user:device xmlns:user=\"http://www.marketplace.example/schema/user/v1\">");
            gcmDeviceBuffer.append("<user:device-type>android</user:device-type>");
            // Any type other than LOGIN, including null, produces INACTIVE, because
            // LOGIN.equals(null) is false.
            if (LoginType.LOGIN.equals(type)) {
                gcmDeviceBuffer.append("<user:device-status>ACTIVE</user:device-status>");
            } else {
                gcmDeviceBuffer.append("<user:device-status>INACTIVE</user:device-status>");
            }
            // The app version comes from the VersionNumber string resource, read through the
            // application context.
            gcmDeviceBuffer.append("<user:app-version>"+EBayApplication.context.getResources().getString(R.string.VersionNumber)+"</user:app-version>");
            gcmDeviceBuffer.append("</user:device>");
            // Unlike updateGCM, no request manager is involved, and the raw response body is
            // handed to the handler on success.
            NetworkManager.getInstance().put(updateUrl, RequestBody.create(NetworkManager.MEDIA_TYPE_XML, gcmDeviceBuffer.toString()),new ConnectionResponseHandler() {
                @Override
                public void onSuccess(ResponseBody responseBody) {
                    handler.onSuccess(responseBody);
                }

                @Override
                public void onFailure(EBayResponseException e) {
                    handler.onFailure(e);
                }
            }, NetworkManager.getInstance().getAuthorizationHeader(), NETWORKFLAG);
        }
    }
}
