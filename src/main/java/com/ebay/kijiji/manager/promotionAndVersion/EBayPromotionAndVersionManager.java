/*
 * Fetches the app's promotion and version settings as XML, keeps the parsed result in a shared
 * field and in MemoryUtils storage, and uses its version data to prompt the user to update. The
 * network callback, the cache getters, needMandatoryUpdate and checkUpdate all read or write the
 * one promotionAndVersion field, so update checks report nothing until a fetch or cache load has
 * filled it. checkUpdate compares the installed version with the server's and, when the server's
 * is newer, shows a dialog whose buttons open the download link or cancel or exit. Each fetch is
 * registered with the caller's EBayAPIRequestManager until its result is delivered.
 */
package com.ebay.kijiji.manager.promotionAndVersion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ebay.kijiji.R;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.model.promotionAndVersion.EBayAppVersion;
import com.ebay.kijiji.model.promotionAndVersion.EBayPromotion;
import com.ebay.kijiji.model.promotionAndVersion.EBayPromotionAndVersion;
import com.ebay.kijiji.network.NetworkManager;
import com.ebay.kijiji.network.error.EBayAPIResponseError;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.ebay.kijiji.network.handler.ConnectionResponseHandler;
import com.ebay.kijiji.parser.promotionAndVersion.EBayPromotionAndVersionXMLParser;
import com.ebay.kijiji.utils.MemoryUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.utils.handler.DialogResponseHandler;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;

public class EBayPromotionAndVersionManager {
    private static final String CACHE_PROMOTIONS = "CACHE_PROMOTIONS";
    /**
     * Cache time handed to EBayNetworkCache by the three-argument getPromotionAndVersion.
     */
    private static final int PROMOTION_VERSION_CACHE_TIME = 86400;
    /**
     * Prefix for network tags, followed by a 1-based counter.
     */
    private static final String NETWORKFLAG = "EBayPromotionAndVersionManager";
    private static EBayPromotionAndVersionManager eBayPromotionAndVersionManager;
    /**
     * Shared result of the last fetch or storage load; null until one succeeds.
     */
    private EBayPromotionAndVersion promotionAndVersion;
    private ArrayList<String> networkTags;


    /**
     * Synchronized so concurrent first calls through here create only one instance.
     */
    public static synchronized EBayPromotionAndVersionManager getInstance(){
        if(eBayPromotionAndVersionManager == null){
            eBayPromotionAndVersionManager = new EBayPromotionAndVersionManager();
        }
        return eBayPromotionAndVersionManager;
    }

    public EBayPromotionAndVersionManager(){
        init();
    }

    private void init(){
        networkTags = new ArrayList<String>();
    }

    /**
     * Reads storage only while the field is null; once set, it returns the field until a later
     * fetch replaces it.
     */
    public EBayPromotionAndVersion getPromotionAndVersionFromCache() {
        if (promotionAndVersion == null) {
            // Same storage key that the fetch's success path saves under.
            promotionAndVersion = (EBayPromotionAndVersion) MemoryUtils.getObjectData("PROMOTIONS");
        }
        return promotionAndVersion;
    }

    public ArrayList<EBayPromotion> getPromotionFromCache(){
        if (promotionAndVersion == null){
            promotionAndVersion = (EBayPromotionAndVersion) MemoryUtils.getObjectData("PROMOTIONS");
        }
        return promotionAndVersion.getEBayPromotionList();
    }

    /**
     * Uses a cache enabled with PROMOTION_VERSION_CACHE_TIME.
     */
    public void getPromotionAndVersion(ObjectResponseHandler objResponseHandler, EBayAPIRequestManager apiRequestManager, String currentTag){
        getPromotionAndVersion(objResponseHandler, new EBayNetworkCache(true, PROMOTION_VERSION_CACHE_TIME), apiRequestManager, currentTag);
    }

    public void getPromotionAndVersion(final ObjectResponseHandler objResponseHandler, EBayNetworkCache cache, final EBayAPIRequestManager apiRequestManager, final String currentTag){
        final String url = "https://info.classifieds.example/mobile/apps/android/settings.xml";

        // Tag is derived from the list size, e.g. the first call yields the prefix plus "1".
        String networkTag = NETWORKFLAG+(networkTags.size()+1);
        networkTags.add(networkTag);

        // Registered before the request and removed in both callbacks, after the handler has been
        // notified.
        apiRequestManager.addRequest(currentTag);

        // The request carries the given cache, the shared authorization header and the absolute
        // tag that apiRequestManager builds from currentTag.
        NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                EBayPromotionAndVersionXMLParser promotionAndVersionXMLParser = new EBayPromotionAndVersionXMLParser(EBayApplication.context);
                try {
                    promotionAndVersion = promotionAndVersionXMLParser.parsePromotionAndVersion(responseBody.byteStream(), url);
                    // Persisted so getPromotionAndVersionFromCache can restore it after the field
                    // is lost.
                    MemoryUtils.saveObjectData("PROMOTIONS", promotionAndVersion);
                    objResponseHandler.onSuccess(promotionAndVersion);
                } catch (EBayResponseException ebayEx) {
                    objResponseHandler.onFailure(ebayEx);
                } catch (Exception ioe) {
                    // Any non-API exception from parsing or the stream is wrapped as an IO error
                    // tied to the url, so the handler only sees EBayResponseException.
                    EBayResponseException eBayResponseException = EBayResponseManager.getInstance().createIOException(ioe, url);
                    objResponseHandler.onFailure(eBayResponseException);
                }

                apiRequestManager.removeRequest(currentTag);
            }

            @Override
            public void onFailure(EBayResponseException error) {
                objResponseHandler.onFailure(error);

                apiRequestManager.removeRequest(currentTag);
            }
        }, cache, NetworkManager.getInstance().getAuthorizationHeader(), apiRequestManager.getAbsoluteRequestTag(currentTag));
    }

    /**
     * Returns true only when currentVersionName is strictly older, comparing dot-separated
     * segments. Example: "1.2.3" against "1.3" differs at segment 1, 2 < 3, so true; "1.10"
     * against "1.9" gives 10 > 9, so false; equal strings give false.
     */
    public static boolean needUpdateOrNot(String currentVersionName, String latestVersionName){
        boolean updateOrNot = false;
        String[] currentVersionNameArray;
        String[] latestVersionNameArray;

        currentVersionNameArray = currentVersionName.split("\\.");
        latestVersionNameArray = latestVersionName.split("\\.");

        int index = 0;
        // Stops at the first segment whose text differs, or when either array runs out.
        while(index<currentVersionNameArray.length && index < latestVersionNameArray.length) {
            if(!currentVersionNameArray[index].equals(latestVersionNameArray[index])){
                break;
            }
            index++;
        }

        int signum;
        if(index < currentVersionNameArray.length && index < latestVersionNameArray.length) {
            // Segments are compared as integers, so Integer.valueOf throws NumberFormatException
            // if the differing segment is not numeric.
            signum = Integer.signum(Integer.valueOf(currentVersionNameArray[index]).compareTo(Integer.valueOf(latestVersionNameArray[index])));
        } else {
            // All shared segments match, so the longer string is the newer one: "1.2" against
            // "1.2.1" gives 2 - 3 = -1, meaning an update is needed.
            signum = Integer.signum(currentVersionNameArray.length - latestVersionNameArray.length);
        }

      updateOrNot= signum<0;

        return updateOrNot;
    }

    /**
     * Returns false until the promotion and version data has been loaded.
     */
    public boolean needMandatoryUpdate(){
        if(promotionAndVersion!=null&&promotionAndVersion.getEBayAppVersion()!=null){
            return promotionAndVersion.getEBayAppVersion().isUpdateMandatory().booleanValue();
        } else {
            return false;
        }
    }

    public boolean checkUpdate(final android.app.Activity activity, final ObjectResponseHandler handler){
        boolean updateOrNot = false;
        if(promotionAndVersion!=null&&promotionAndVersion.getEBayAppVersion()!=null){
            final EBayAppVersion eBayAppVersion = promotionAndVersion.getEBayAppVersion();
            // Unboxes the Boolean flag from the version data.
            boolean mandatory = eBayAppVersion.isUpdateMandatory();
            String latestVersion = eBayAppVersion.getVersion();
            String currentVersion = EBayApplication.context.getString(R.string.version_number);
            String updateAlertMsg = eBayAppVersion.getUpdateAlertMessage();
            final String updateDownloadLink = eBayAppVersion.getUpdateDownloadLink();

            // The server version must contain parentheses; only the text before "(" is compared,
            // e.g. "2.1(45)" becomes "2.1". Otherwise updateOrNot stays false and no dialog
            // appears.
            if(latestVersion != null && latestVersion.contains("(") && latestVersion.contains(")")){
                String latestVersionName = latestVersion.substring(0,latestVersion.indexOf("("));
                updateOrNot = needUpdateOrNot(currentVersion, latestVersionName);
            }
            if (updateOrNot) {
                askForUpdate(mandatory, updateAlertMsg, updateDownloadLink, activity, handler);
            }
        }
        return updateOrNot;
    }

    private void askForUpdate(final boolean mandatory, final String updateAlertMsg, final String downloadLink, final android.app.Activity activity, final ObjectResponseHandler handler){
        // A mandatory update offers Exit instead of Cancel.
        String negativeBtn = EBayApplication.context.getString((mandatory)? R.string.exit : R.string.cancel);

        UIUtils.showDialog(null, updateAlertMsg, activity.getString(R.string.download), negativeBtn, new DialogResponseHandler() {
            @Override
            public void onPositiveAction(Object positiveActionObject) {
                // updateApp finishes the activity before the handler receives true.
                updateApp(downloadLink, activity);
                handler.onSuccess(true);
            }

            @Override
            public void onNegativeAction(Object negativeActionObject) {
                // Declining a mandatory update closes the activity and never calls the handler.
                if(mandatory){
                    activity.finish();
                }else{
                    handler.onSuccess(false);
                }
            }
        }, activity, false);
    }

    private void updateApp(String downloadLink, android.app.Activity activity){
        downloadLink = (downloadLink.contains("http://")||downloadLink.contains("https://"))? downloadLink: "http://"+downloadLink;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(downloadLink));
        activity.startActivity(intent);
        activity.finish();
    }

    private void removeNetworkTag(String networkTag, EBayResponseException exception){
        // Drops the tag when there is no exception or when the first error is not a cancellation;
        // an exception with an empty error list keeps it.
        if (exception == null || (exception.getResponseErrorList().size() > 0 && exception.getResponseErrorList().get(0).getErrorCode() != EBayAPIResponseError.Type.NetworkRequestCancel)) {
            networkTags.remove(networkTag);
        }
    }
    public void cancelNetworkRequest() {
        for(int i=0;i< networkTags.size();i++){
            // Tag names are rebuilt from 1 to the list size rather than read from the list.
            NetworkManager.getInstance().cancelRequest(NETWORKFLAG + (i + 1));
        }
        // Clearing resets the counter, so the next tag starts again at 1.
        networkTags.clear();
    }
}
