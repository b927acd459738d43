package com.ebay.kijiji.manager.category;

import android.content.Context;
import android.net.Uri;

import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.network.NetworkManager;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.handler.ConnectionResponseHandler;
import com.ebay.kijiji.parser.category.EBayCategoryXMLParser;
import com.ebay.kijiji.utils.MemoryUtils;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton for category suggestions and the list of recently used categories. The recent list is
 * kept oldest first, with the newest at the tail.
 */
public class EBayCategorySuggestionManager {

    private static EBayCategorySuggestionManager instance;

    private final Context mContext;
    private static final String RECENT_CATEGORY = "RECENT_CATEGORY";
    /**
     * Because the oldest entry is dropped only when the size is over this value before adding, the
     * list can hold four entries. With 4 stored, one is polled and one added, leaving 4 again.
     */
    private static final int MAX_RECENT_SEARCH = 3;

    private EBayCategorySuggestionManager(Context context) {
        this.mContext = context;
    }

    public static synchronized EBayCategorySuggestionManager getInstance() {
        if (instance == null) {
            instance = new EBayCategorySuggestionManager(EBayApplication.context);
        }
        return instance;
    }


    /**
     * Loaded lazily from persisted storage on first use. Every change to it is saved back.
     */
    private LinkedList<EBayCategory> cachedRecentCategories;

    /**
     * Get suggestions queries according to the input query.
     *
     * @param request       The input keyword.
     * @param handler             The handler will be notified when the data has been got
     */
    public void getSuggestions(String request,
                               final ObjectResponseHandler<List<EBayCategory>> handler,
            final EBayAPIRequestManager ebayAPIRequestManager, final String currentTag) {
        // The query is encoded and appended to the URL.
        final String url = new StringBuilder("https://api.classifieds.example/api/suggestions/categories?")
                .append("q=").append(Uri.encode(request)).toString();
        ebayAPIRequestManager.addRequest(currentTag);
        NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {
            @Override
            public void onSuccess(ResponseBody response) {
                EBayCategoryXMLParser parser = new EBayCategoryXMLParser(EBayApplication.context);
                try {
                    ArrayList<EBayCategory> categories = parser.parseCategoryList(response.byteStream(), url);
                    handler.onSuccess(categories);
                    // The tag is removed only on the success and parse failure paths.
                    ebayAPIRequestManager.removeRequest(currentTag);
                } catch (EBayResponseException e) {
                    handler.onFailure(e);
                    ebayAPIRequestManager.removeRequest(currentTag);
                }
            }

            @Override
            public void onFailure(EBayResponseException exception) {
                handler.onFailure(exception);
            }
        }, new EBayNetworkCache(true, 86400), NetworkManager.getInstance().getAuthorizationHeader(), ebayAPIRequestManager.getAbsoluteRequestTag(currentTag));
    }
    /**
     * Delete a recent category.
     *
     * @param category
     *            A specified category.
     */
    public void deleteRecentCategory(EBayCategory category) {
        if (cachedRecentCategories == null) {
            cachedRecentCategories = getAllRecentSearches();
        }
        // Matching goes by equals, while adding matches by id.
        if (cachedRecentCategories.contains(category)) {
            cachedRecentCategories.remove(category);
            MemoryUtils.saveObjectData(RECENT_CATEGORY, cachedRecentCategories);
        }
    }

    /**
     * Store a specified category that searched recently.
     *
     * @param category
     *            A specified category.
     */
    public void addRecentCategory(EBayCategory category) {
        if (cachedRecentCategories == null) {
            cachedRecentCategories = getAllRecentSearches();
        }
        // The oldest entry, at the head, is dropped before the new one is added.
        if (cachedRecentCategories.size() > MAX_RECENT_SEARCH){
            cachedRecentCategories.poll();
        }
        // If the id is already present, that entry is moved to the tail instead, so no duplicate
        // is stored.
        if(!checkRecentCategories(category)) {
            cachedRecentCategories.add(category);
        } else{
            setFirstRecentSearchQuery(category);
        }
        MemoryUtils.saveObjectData(RECENT_CATEGORY, cachedRecentCategories);
    }

    /**
     * Return all the recent categories.
     *
     * @return a list of the recent categories.
     */
    public LinkedList<EBayCategory> getAllRecentSearches() {
        // A list is always returned, empty when nothing is stored.
        if (MemoryUtils.getObjectData(RECENT_CATEGORY) == null){
            return new LinkedList<EBayCategory>();
        } else {
            return (LinkedList<EBayCategory>) MemoryUtils.getObjectData(RECENT_CATEGORY);
        }
    }

    /**
     * Set the current search as the most recent one if it has been searched.
     *
     * @param category
     *            The specified category
     */
    private void setFirstRecentSearchQuery(EBayCategory category) {
        // Remove the category in the list no matter where it is.
        if (cachedRecentCategories != null) {
            for (int i = 0; i < cachedRecentCategories.size(); i++) {
                if (category.getId().equals(cachedRecentCategories.get(i).getId())) {
                    cachedRecentCategories.remove(i);
                    break;
                }
            }
        }
        // Appending to the tail marks the category as the most recent.
        cachedRecentCategories.add(category);
    }

    /**
     * Detect if the category has been searched.
     *
     * @param category
     *            The specified category.
     */
    private boolean checkRecentCategories(EBayCategory category) {
        boolean categoryInList = false;
        if (cachedRecentCategories != null) {
            for (int i = 0; i < cachedRecentCategories.size(); i++) {
                if (category.getId().equals(cachedRecentCategories.get(i).getId())) {
                    categoryInList = true;
                    break;
                }
            }
        }
        return categoryInList;
    }
    public void deleteAllRecentCategories(){
        LinkedList<EBayCategory> searchRecentCategories = new LinkedList<EBayCategory>();
        // Both the persisted list and cachedRecentCategories are replaced by an empty one.
        cachedRecentCategories = searchRecentCategories;
        MemoryUtils.saveObjectData(RECENT_CATEGORY, searchRecentCategories);
    }
}
