/*
 * Fetches search suggestions over the network and keeps a persisted list of recent searches.
 * getSuggestions registers a tag with the caller's request manager so the call can be cancelled,
 * then passes parsed results or errors to the handler. Recent searches live in a lazily loaded
 * LinkedList that mirrors what MemoryUtils stores under one key; each add or delete edits that
 * list and then saves the whole list back. Entries are matched by keyword, and the newest or most
 * recently repeated search sits at the end.
 */
package com.ebay.kijiji.manager.search;

import android.content.Context;

import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.model.search.EBaySearchSuggestion;
import com.ebay.kijiji.network.NetworkManager;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.handler.ConnectionResponseHandler;
import com.ebay.kijiji.parser.search.EBaySuggestionParser;
import com.ebay.kijiji.utils.MemoryUtils;
import com.squareup.okhttp.ResponseBody;

import java.util.LinkedList;
import java.util.List;

public class EBaySuggestionManager {
    private static final String RECENT_SEARCH = "RECENT_SEARCH";

    /**
     * Trim threshold for addRecentSearch. Trimming happens before adding and only when the size is
     * above 10, so the list holds at most 11 entries.
     */
    private static final int MAX_RECENT_SEARCH = 10;
    private static EBaySuggestionManager instance;
    private final Context mContext;
    /**
     * Null until first needed; loaded from storage by add or delete, and reset to null by
     * deleteAllRecentSearches.
     */
    private LinkedList<EBaySearchQuery> cachedRecentSearches;

    private EBaySuggestionManager(Context context) {
        mContext = context;
    }

    public static synchronized EBaySuggestionManager getInstance() {
        if (instance == null) {
            instance = new EBaySuggestionManager(EBayApplication.context);
        }
        return instance;
    }
    
    public void getSuggestions(String query, final ObjectResponseHandler<List<EBaySearchSuggestion>> handler,EBayAPIRequestManager requestManager, String currentTag) {
        final String url = "https://api.marketplace.example/api/suggestions/ads?q=" + query;
        // The tag is removed on success and on a parse error. The cancel tag passed to
        // NetworkManager comes from getAbsoluteRequestTag for the same tag.
        requestManager.addRequest(currentTag);/*tag the request so it can be cancelled*/
        NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {
            @Override
            public void onSuccess(ResponseBody response) {
                EBaySuggestionParser parser = new EBaySuggestionParser(EBayApplication.context);
                try {
                    List<EBaySearchSuggestion> list = parser.parseSuggestions(response.byteStream(), url);
                    handler.onSuccess(list);
                    requestManager.removeRequest(currentTag);/*remove the tag once the response is received*/
                } catch (EBayResponseException e) {
                    handler.onFailure(e);
                    requestManager.removeRequest(currentTag);
                }
            }

            @Override
            public void onFailure(EBayResponseException e) {
                handler.onFailure(e);
            }
        }, new EBayNetworkCache(true, 24 * 60 * 60), NetworkManager.getInstance().getAuthorizationHeader(),requestManager.getAbsoluteRequestTag(currentTag));
    }

    public void deleteRecentSearch(EBaySearchQuery query) {
        if (cachedRecentSearches == null) {
            cachedRecentSearches = getAllRecentSearches();
        }

        // Relies on EBaySearchQuery equality rather than the keyword matching used by
        // addRecentSearch; nothing is saved when no entry matches.
        if (cachedRecentSearches.contains(query)) {
            cachedRecentSearches.remove(query);
            MemoryUtils.saveObjectData(RECENT_SEARCH, cachedRecentSearches);
        }

    }

    /**
     * add a {@link com.ebay.kijiji.model.search.EBaySearchQuery} to recent search list
     */
    public void addRecentSearch(EBaySearchQuery query) {
        if (cachedRecentSearches == null) {
            cachedRecentSearches = getAllRecentSearches();
        }
        // poll drops the head, which is the oldest entry. Example: with 11 stored, one is dropped
        // and the new query appended, leaving 11.
        if (cachedRecentSearches.size() > MAX_RECENT_SEARCH) {
            cachedRecentSearches.poll();
        }

        // When a query's keyword is already present, the old entry is replaced and the query goes
        // to the end instead of being appended, so keywords stay unique.
        if (!checkRecentSearches(query)) {
            cachedRecentSearches.add(query);
        } else {
            setFirstRecentSearchQuery(query);
        }

        MemoryUtils.saveObjectData(RECENT_SEARCH, cachedRecentSearches);
    }

    public LinkedList<EBaySearchQuery> getAllRecentSearches() {

        // Returns a new empty list when nothing is stored. The stored object is read twice and
        // cast, so it must have been saved as a LinkedList.
        return MemoryUtils.getObjectData(RECENT_SEARCH) == null ? new LinkedList<EBaySearchQuery>() : (LinkedList<EBaySearchQuery>) MemoryUtils.getObjectData(RECENT_SEARCH);
    }

    /**
     * Removes the first entry with the same keyword and appends the query at the tail, the newest
     * end of the list.
     */
    private void setFirstRecentSearchQuery(EBaySearchQuery query) {
        if (cachedRecentSearches != null) {
            for (int i = 0; i < cachedRecentSearches.size(); i++) {
                if (query.getKeyword().equals(cachedRecentSearches.get(i).getKeyword())) {
                    cachedRecentSearches.remove(i);
                    break;
                }
            }
        }
        cachedRecentSearches.add(query);
    }

    /**
     * True when any entry shares the query's keyword; false when the cache is null or empty.
     */
    private boolean checkRecentSearches(EBaySearchQuery query) {
        if (cachedRecentSearches != null) {
            for (int i = 0; i < cachedRecentSearches.size(); i++) {
                if (query.getKeyword().equals(cachedRecentSearches.get(i).getKeyword())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the stored list and the in-memory copy, so the next add or delete starts empty.
     */
    public void deleteAllRecentSearches() {
        cachedRecentSearches = null;
        MemoryUtils.saveObjectData(RECENT_SEARCH, new LinkedList<EBaySearchQuery>());
    }

}
