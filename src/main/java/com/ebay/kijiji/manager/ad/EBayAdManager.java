/*
 * Singleton that sends the app's ad REST calls through NetworkManager, parses each response with
 * an ad, attribute or reason parser, and passes the result or an EBayResponseException to the
 * caller's handler. The calls cover searches, user and watchlist listings, single ads, category
 * metadata, posting, editing, deleting, view counts, watchlist changes and reports. Most calls
 * register the caller's tag with the EBayAPIRequestManager before sending and remove it in the
 * callbacks. It also keeps two lists stored through MemoryUtils: recently viewed ads, newest first
 * and capped at 50 with an id index, and watchlist ad ids. Each is loaded into memory when first
 * needed, and changes are announced on the BusManager bus.
 */
package com.ebay.kijiji.manager.ad;

import android.content.Context;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.activity.postad.PostAdSession;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusUpdateBrowseAdEvent;
import com.ebay.kijiji.event.BusUpdateWatchListAdEvent;
import com.ebay.kijiji.manager.ad.handler.AdResponseHandler;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.EBayPage;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.ad.EBayAdAttributeGroup;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.network.NetworkManager;
import com.ebay.kijiji.network.error.EBayAPIResponseError;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.ebay.kijiji.network.handler.ConnectionResponseHandler;
import com.ebay.kijiji.parser.ad.EBayAdAttributeJSONParser;
import com.ebay.kijiji.parser.ad.EBayAdParser;
import com.ebay.kijiji.parser.ad.EBayReportReasonParser;
import com.ebay.kijiji.settings.EBayAPI;
import com.ebay.kijiji.utils.FunctionUtils;
import com.ebay.kijiji.utils.MemoryUtils;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class EBayAdManager {
	
	/**
	 * Prefix that cancelNetworkRequest joins to a 1-based counter to build the tags it cancels,
	 * such as "EBayAdManager1".
	 */
	private static final String NETWORKFLAG = "EBayAdManager";
	
	/**
	 * Cap on the recent list. addRecentBrowse drops the last entry once the size reaches this
	 * value, so inserts made there never push the list past 50.
	 */
	private static final int MAX_RECENT_BROWSE = 50;
	/**
	 * In-memory copy of the stored "RECENT_BROWSE" list, newest first. It is null until the first
	 * add or delete loads it, and deleteAllRecentBrowses sets it back to null.
	 */
	private LinkedList<EBayAd> cachedRecentBrowses;
	/**
	 * Id index over cachedRecentBrowses, used for duplicate checks. initHash rebuilds it on every
	 * reload, and add and delete update it together with the list.
	 */
	private HashMap<String , EBayAd> recentBrowsesHash;
	private static EBayAdManager mAdManager;
	private static final String TAG_SUBMIT_AD = "TAG_SUBMIT_AD";
	/**
	 * Used as the page size in updateAllFavouriteAds, so the watchlist sync reads a single page of
	 * at most 100 ads.
	 */
	private final int MAX_WATCH_LIST = 100;
	/**
	 * Captured once in init and handed to most parser constructors; a later change to
	 * EBayApplication.context is not seen here.
	 */
	private Context mContext;

	/**
	 * Only getDefaultPageSize reads this value, and nothing in this class changes it.
	 */
	private int mPageDefaultSize = 80;
	
	/**
	 * Creates the instance on first use; the method is synchronized, so concurrent first calls get
	 * the same instance.
	 */
	public static synchronized EBayAdManager getInstance() {
		if(mAdManager==null) {
			mAdManager = new EBayAdManager();
		}
		
		return mAdManager;
	}
	
	/**
	 * Only its size is used, by cancelNetworkRequest. removeNetworkTag deletes entries from it and
	 * cancelNetworkRequest clears it.
	 */
	private ArrayList<String> networkTags;
	
	public EBayAdManager() {
		init();
	}
	private void init() {
		mContext = EBayApplication.context;
		networkTags = new ArrayList<String>();
	}
	
	public int getDefaultPageSize() {
		return mPageDefaultSize;
	}
	
	/**
	 * Same as the full search, with pictureRequired set to true.
	 */
	public void search(final AdResponseHandler<EBayPage<EBayAd>> handler, final EBaySearchQuery searchQuery, final int offset, final int pageSize, final EBayNetworkCache cache, final EBayAPIRequestManager requestManager, final String currentTag) {
		search(handler, searchQuery, offset, pageSize, true, cache, requestManager, currentTag);
	}
	
	/**
	 * Copies the query fields into the public-ads branch of getAds. includeTopAds is always true
	 * and no owner or ad id is set.
	 */
	public void search(final AdResponseHandler<EBayPage<EBayAd>> handler, final EBaySearchQuery searchQuery, final int offset, final int pageSize, boolean pictureRequired, final EBayNetworkCache cache, final EBayAPIRequestManager requestManager, final String currentTag) {
		getAds(handler, null, false,  searchQuery.getKeyword(), searchQuery.getCategoryIdList(), searchQuery.getLocationIdList(), null, searchQuery.getSortType(), searchQuery.getAdType(), searchQuery.getMinPrice(), searchQuery.getMaxPrice(), offset, pageSize, true, pictureRequired, null, cache, requestManager, currentTag);
	}
	
	/**
	 * The user id goes in as userIdList, so it becomes "&userIds=" on the public ads URL rather
	 * than selecting the users/ path.
	 */
	public void getAdsByUserId(final AdResponseHandler<EBayPage<EBayAd>> handler, final String userId, int page, int pageSize, final EBayNetworkCache cache, final EBayAPIRequestManager requestManager, final String currentTag) {
		getAds(handler, null, false, null, null, null, userId, null, null, null, null, page, pageSize, false, false, null, cache, requestManager, currentTag);
	}
	
	/**
	 * A non-null owner selects the users/{owner}/ads path. That branch builds only page and size,
	 * so every other filter is null.
	 */
	public void getAdsByOwnerIdEmail(final AdResponseHandler<EBayPage<EBayAd>> handler, final String ownerId_Email, int page, int pageSize, final EBayNetworkCache cache, final EBayAPIRequestManager requestManager, final String currentTag) {
		getAds(handler, ownerId_Email, false, null, null, null, null, null, null, null, null, page, pageSize, false, false, null, cache, requestManager, currentTag);
	}
	
	/**
	 * Same as getAdsByOwnerIdEmail, but isWatchList switches the path to users/{owner}/watchlist.
	 */
	public void getAdsWatchList(final AdResponseHandler<EBayPage<EBayAd>> handler, final String ownerId_Email, int page, int pageSize, final EBayNetworkCache cache, final EBayAPIRequestManager requestManager, final String currentTag) {
		getAds(handler, ownerId_Email, true, null, null, null, null, null, null, null, null, page, pageSize, false, false, null, cache, requestManager, currentTag);
	}
	
	/**
	 * Category listing sorted by sortType, with pictures required and no top ads.
	 */
	public void getAds(final AdResponseHandler<EBayPage<EBayAd>> handler, Object categoryIdList, EBayAPI.AdSortType sortType, int page, final int pageSize, final EBayNetworkCache cache, final EBayAPIRequestManager requestManager, final String currentTag) {
		getAds(handler, null, false, null, categoryIdList, null, null, sortType, null, null, null, page, pageSize, false, true, null, cache, requestManager, currentTag);
	}
	
	/**
	 * The ids are appended to the URL exactly as given. Unlike getAds, the body is read whole as a
	 * string and parsed as a list. Both the success and failure paths remove the tag after calling
	 * the handler.
	 */
	public void getAdsByMultipleId(final AdResponseHandler<EBayPage<EBayAd>> handler, final String ids, int page, boolean includeTopAds, final EBayAPIRequestManager requestManager, final String currentTag, final EBayNetworkCache cache) {
		
		// ids is a comma separated list of ad ids
		final String url = "https://profile.market.example/api/ads?adId="+ids;
		Log.d("multiple ads: "+url);
		requestManager.addRequest(currentTag);
		NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {
			@Override
			public void onSuccess(ResponseBody result) {
				//parse base ad list
				try {
					EBayAdParser parser = new EBayAdParser(mContext);
					// string() buffers the entire body and can throw IOException. The catch below
					// wraps that error through EBayResponseManager, so the handler always receives
					// an EBayResponseException.
					EBayPage<EBayAd> page = parser.parseJSONAdList(result.string(), url);

					handler.onSuccess(page);
				} catch(IOException e) {
					handler.onFailure(EBayResponseManager.getInstance().createIOException(e, url));

				} catch (EBayResponseException e) {
					handler.onFailure(e);
				}
				requestManager.removeRequest(currentTag);
			}

			@Override
			public void onFailure(EBayResponseException restException) {
				Log.d("api/ads onFailure: " + restException.getMessage());
				handler.onFailure(restException);
				requestManager.removeRequest(currentTag);
			}
		}, cache, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(currentTag));
		
	}
	
	/**
	 * Loads public ads (ownerId_Email == null) or the ads / watchlist of a user.
	 * A non-null adId loads a single ad.
	 */
	public void getAds(final ObjectResponseHandler handler, String ownerId_Email, boolean isWatchList, final String keyWord, Object categoryIdList, Object locationIdList, Object userIdList, final EBayAPI.AdSortType sortType, final EBayAPI.AdType adType, final Float minPrice, final Float maxPrice, final int page, final int pageSize, boolean includeTopAds, boolean pictureRequired, final String adId, final EBayNetworkCache cache, final EBayAPIRequestManager requestManager, final String currentTag) {
		// Each id parameter can be a String, an ArrayList of strings, or anything else, which
		// becomes null and leaves the parameter out of the URL.
		final String categoryIdString = revertParamsInput(categoryIdList);
		final String locationIdString = revertParamsInput(locationIdList);
		final String userIdString = revertParamsInput(userIdList);

		// The public branch always starts with "?q=", even with no keyword, so each later
		// parameter can begin with "&". It ends with "&", the owner branch ends with "?", and page
		// and size are then appended to either. Example: owner "u1", watchlist true, page 0, size
		// 80 gives "users/u1/watchlist?page=0&size=80". Attributes are added only when the joined
		// category string equals one id, so a list ["79","75"] joins to "79,75" and gets no
		// attributes.
		final String url = "https://api.market.example/api/" + (ownerId_Email==null? 

				//Public Ads pages (is ownerId_Email==null)
				"ads"+(adId==null? "" : "/"+adId) +(keyWord==null? "?q=" : "?q="+FunctionUtils.stringEncode(keyWord, "utf-8")) + (categoryIdString==null? "" : "&categoryId="+categoryIdString) + (locationIdString==null? "" : "&locationId="+locationIdString) + (userIdString==null? "" : "&userIds=" + userIdString) + (sortType==null? "" : "&sortType="+sortType.toString()) + (adType==null || adType==EBayAPI.AdType.ANY? "" : "&adType="+adType.toString() ) + (minPrice==null? "" : "&minPrice="+minPrice.toString()) + (maxPrice==null? "" : "&maxPrice="+maxPrice.toString()) + (includeTopAds? "&includeTopAds=true" : "") + (pictureRequired? "&pictureRequired="+pictureRequired : "") 
				
				+ "&_in=title,user-id,email,price,features-active,id,pictures,category,start-date-time" 
				
				// Attributes are only requested for these categories
				+ (categoryIdString!=null && (categoryIdString.equals("79") || categoryIdString.equals("75")||categoryIdString.equals("282")) ? ",attributes" : "")
				
				+ ",description,ad-address,phone,locations,link" 
				+ "&" :

					// Manage Ads pages
					"users/" + ownerId_Email + (isWatchList? "/watchlist" : "/ads") + (adId==null? "" : "/"+adId) + ""
					+ "?") + "page="+page+"&size="+pageSize+"";

		Log.d("api:" + url);

		// The tag is registered before the request starts, and each callback below removes it once
		// the handler has run.
		requestManager.addRequest(currentTag);
		NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {

			@Override
			public void onSuccess(ResponseBody result) {
				try {
					// A single ad id parses one EBayAd, otherwise a page is parsed. The handler
					// therefore receives one of two types, which is why it is an
					// ObjectResponseHandler.
					if (adId!=null) {
						EBayAdParser parser = new EBayAdParser(mContext);
						EBayAd ad = parser.parseAd(result.byteStream(), url);
						handler.onSuccess(ad);	
					} else {
						EBayAdParser parser = new EBayAdParser(mContext);
						EBayPage<EBayAd> page = parser.parseAdPage(result.byteStream(), url);
						handler.onSuccess(page);
					}
				} catch (EBayResponseException restException) {
					handler.onFailure(restException);
				}
				requestManager.removeRequest(currentTag);
			}

			@Override
			public void onFailure(EBayResponseException restException) {
				Log.d("api/ads onFailure: " + restException.getMessage());
				handler.onFailure(restException);
				requestManager.removeRequest(currentTag);
			}
		}, cache, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(currentTag));

	}

	/**
	 * Joins an ArrayList with commas, for example ["1","2","3"] gives "1,2,3". A String passes
	 * through unchanged. An empty list gives "", which still emits the parameter with no value,
	 * such as "&categoryId=".
	 */
	private String revertParamsInput(Object idList) {
		String idString = null;
		if(idList instanceof String)
			idString = (String)idList;
		else if(idList instanceof ArrayList<?>) {
			ArrayList<String> list = (ArrayList<String>)idList;
			idString = "";
			for (int i=0; i<list.size(); i++) {
				idString += list.get(i);
				if (i<list.size()-1)
					idString += ",";
			}}
		return idString;
	}

	/**
	 * Fetches one ad by id and parses it the same way as the single-ad branch of getAds.
	 */
	public void getAdById(final ObjectResponseHandler handler, final String adId, final EBayNetworkCache cache, final EBayAPIRequestManager requestManager, final String currentTag) {
		final String url = "https://api.market.example/api/ads/%adId%".replace("%adId%", adId);
		requestManager.addRequest(currentTag);
		NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {

			@Override
			public void onSuccess(ResponseBody result) {
				try {
					if (adId!=null) {
						EBayAdParser parser = new EBayAdParser(mContext);
						EBayAd ad = parser.parseAd(result.byteStream(), url);
						handler.onSuccess(ad);	
					} else {
						EBayAdParser parser = new EBayAdParser(mContext);
						EBayPage<EBayAd> page = parser.parseAdPage(result.byteStream(), url);
						handler.onSuccess(page);
					}
				} catch (EBayResponseException restException) {
					handler.onFailure(restException);
				}
				requestManager.removeRequest(currentTag);
			}

			@Override
			public void onFailure(EBayResponseException restException) {
				handler.onFailure(restException);
				requestManager.removeRequest(currentTag);
			}
		}, cache, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(currentTag));
	}
	
	
	/**
	 * Rebuilds the id index from the list. If two entries share an id, the later one wins in the
	 * map.
	 */
	private void initHash() {
		recentBrowsesHash = new HashMap<String , EBayAd>();
		for(int i=0; i<cachedRecentBrowses.size();i++) {
			recentBrowsesHash.put(cachedRecentBrowses.get(i).getId(), cachedRecentBrowses.get(i));
		}
	}

	/**
	 * The guard is checked by id through the hash, but the list removal uses
	 * LinkedList.remove(Object), which matches by equals. Storage is written only when the id was
	 * found.
	 */
	public void deleteRecentBrowse(EBayAd ad) {
		// An empty in-memory list is treated like an unloaded one, so it is read from storage
		// again on each call.
		if(cachedRecentBrowses == null || cachedRecentBrowses.size() ==0) {
			cachedRecentBrowses = getAllRecentBrowses();
			initHash();
		}
			if(recentBrowsesHash.get(ad.getId()) != null) {
				recentBrowsesHash.remove(ad.getId());
				cachedRecentBrowses.remove(ad);
				MemoryUtils.saveObjectData("RECENT_BROWSE", cachedRecentBrowses);
			}

	}

	/**
	 * Inserts at the front only when the id is new, so viewing an ad again does not move it.
	 * Example: with 50 entries, a new ad removes the last one and its id, goes to index 0, and the
	 * size stays at 50. Storage is written and the bus event is posted only on insert.
	 */
	public void addRecentBrowse(EBayAd ad) {
		if(cachedRecentBrowses == null || cachedRecentBrowses.size() ==0) {
			cachedRecentBrowses = getAllRecentBrowses();
			initHash();
		}
		if (recentBrowsesHash.size()==0 || recentBrowsesHash.get(ad.getId()) == null) {
			// A full list drops its oldest ad, the last one, with its id.
			if(cachedRecentBrowses.size()>=MAX_RECENT_BROWSE )
				recentBrowsesHash.remove(cachedRecentBrowses.removeLast().getId());
			// The newest ad goes to index 0, so the end of the list always holds the oldest entry
			// that removeLast drops.
			cachedRecentBrowses.add(0, ad);
			recentBrowsesHash.put(ad.getId(), ad);
			MemoryUtils.saveObjectData("RECENT_BROWSE", cachedRecentBrowses);
			//post the event
			BusManager.getInstance().post(new BusUpdateBrowseAdEvent(ad));

		}
	}
	

	/**
	 * Reads storage on every call and returns an empty list when nothing is stored, never null.
	 */
	public LinkedList<EBayAd> getAllRecentBrowses() {
		LinkedList<EBayAd> ads = new LinkedList<EBayAd>();
		if(MemoryUtils.getObjectData("RECENT_BROWSE") == null)
			ads =  new LinkedList<EBayAd>();
		else
			ads =(LinkedList<EBayAd>) MemoryUtils.getObjectData("RECENT_BROWSE");
		return ads;
	}
	
	/**
	 * Writes storage only. A non-empty cachedRecentBrowses keeps its older contents until it is
	 * reset or reloaded.
	 */
	public void setAllRecentBrowses(LinkedList<EBayAd>data) {
		MemoryUtils.saveObjectData("RECENT_BROWSE", data);
	}
	
	/**
	 * Same pattern as getAllRecentBrowses, for the stored "WATCH_LIST" ids; it returns an empty
	 * list when nothing is stored.
	 */
	public ArrayList<String>  getAllWatchListAdsID() {
		ArrayList<String> result = new ArrayList<String>();
		if(MemoryUtils.getObjectData("WATCH_LIST") == null)
			result =  new ArrayList<String>();
		else
			result =(ArrayList<String>) MemoryUtils.getObjectData("WATCH_LIST");
		return result;
	}
	


	/**
	 * Get grouptypes and attributes of the category in @param categoryId
	 * @param categoryId
	 * @param handler
	 * @param requestManager
	 * @param currentTag
	 */
	public void getMetadata(String categoryId, final ObjectResponseHandler<EBayAdAttributeGroup> handler, final EBayAPIRequestManager requestManager, final String currentTag) {
		// The category id is placed into the path followed by ".json". The request uses
		// EBayNetworkCache(true), unlike the caller-supplied cache used by the search calls.
		final String url = "https://api.market.example/api/ads/metadata/%categoryId%".replace("%categoryId%", categoryId) + ".json";
		requestManager.addRequest(currentTag);
		NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {

			@Override
			public void onSuccess(ResponseBody result) {
				EBayAdAttributeJSONParser parser = new EBayAdAttributeJSONParser();
				EBayAdAttributeGroup data = parser.parseAdAttributes(result.byteStream());
				handler.onSuccess(data);
				
				requestManager.removeRequest(currentTag);
			}

			@Override
			public void onFailure(EBayResponseException restException) {
				handler.onFailure(restException);
				requestManager.removeRequest(currentTag);
			}
		}, new EBayNetworkCache(true), NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(currentTag));
	}
	
	
	/**
	 * With the cache set to null, the next add or delete reloads from storage and rebuilds the
	 * stale hash through initHash.
	 */
	public void deleteAllRecentBrowses() {
		// Delete recent viewed ads from file system 
		MemoryUtils.saveObjectData("RECENT_BROWSE", new LinkedList<EBayAd>());
		cachedRecentBrowses = null;
	}

	/**
	 * Delete / mark ad as deleted 
	 * @param adId : unique ID of ad to delete
	 * @param handler
	 * @param currentTag : Tag assigned to network requests of this FLOW as $currentTag
	 */
	public void deleteAd(String adId, final ObjectResponseHandler handler, final EBayAPIRequestManager requestManager, final String currentTag) {
		// The handler receives the raw response body; nothing is parsed. The trailing null fills
		// the last argument of NetworkManager.delete.
		String url = "https://api.market.example/api/ads/%adId%".replaceAll("%adId%", adId);
		requestManager.addRequest(currentTag);
		NetworkManager.getInstance().delete(url, new ConnectionResponseHandler() {
			@Override
			public void onSuccess(ResponseBody result) {
				handler.onSuccess(result);
				requestManager.removeRequest(currentTag);
			}

			@Override
			public void onFailure(EBayResponseException restException) {
				handler.onFailure(restException);
				requestManager.removeRequest(currentTag);
			}
		}, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(currentTag), null);
	}

	/**
	 * Get current AdView counting remotely from server
	 * @param adId
	 * @param handler
	 * @param currentTag
	 */
	public void getAdViewCount(String adId, final ObjectResponseHandler handler, final EBayAPIRequestManager requestManager, final String currentTag) {
		
		// The counter is requested with a PUT that carries an empty XML body, and the parsed count
		// object is passed to the handler.
		final String url = "https://api.market.example/api/counters/ads/vip/" + adId;
		requestManager.addRequest(currentTag);
		NetworkManager.getInstance().put(url, RequestBody.create(NetworkManager.MEDIA_TYPE_XML, ""), new ConnectionResponseHandler() {

			@Override
			public void onSuccess(ResponseBody result) {
				try { 
					EBayAdParser parser = new EBayAdParser(mContext);
					Object data = parser.parseAdCount(result.byteStream(), url);
					handler.onSuccess(data);
				} catch (EBayResponseException restException) {
					handler.onFailure(restException);
				}
				requestManager.removeRequest(currentTag);
			}

			@Override
			public void onFailure(EBayResponseException restException) {
				handler.onFailure(restException);
				requestManager.removeRequest(currentTag);
			}
		}, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(currentTag));
	}
	
	/*
	 * Submit a new ad (adId = null) or edit existing ad (with adId)
	 * */
	
	public void postAd(String adId, final ObjectResponseHandler<EBayAd> handler, final EBayAPIRequestManager requestManager, final String currentTag) {
		// Calls getLoggedProfile().getId() without a null check, so a logged-in profile is
		// required. The body comes from PostAdSession, which must be filled before this call. The
		// request goes out under the fixed TAG_SUBMIT_AD tag rather than getAbsoluteRequestTag.
		final String url = "https://api.market.example/api/users/%userId%/ads".replace("%userId%", EBayProfileManager.getInstance().getLoggedProfile().getId())
				+(adId==null? "" : "/"+adId);
		final ConnectionResponseHandler networkHandler = new ConnectionResponseHandler() {

			@Override
			public void onSuccess(ResponseBody result) {
				EBayAdParser adPostParser = new EBayAdParser(EBayApplication.context);
				try {
					handler.onSuccess(adPostParser.parseAd(result.byteStream(), url));
				} catch (EBayResponseException restException) {
					handler.onFailure(restException);
				}
				requestManager.removeRequest(currentTag);
			}

			@Override
			public void onFailure(EBayResponseException restException) {
				handler.onFailure(restException);
				requestManager.removeRequest(currentTag);
			}
		};
		// A null adId means a new ad, sent by POST to users/{id}/ads. Otherwise the ad is edited
		// by PUT to users/{id}/ads/{adId}.
		if(adId==null)
			NetworkManager.getInstance().post(url, RequestBody.create(NetworkManager.MEDIA_TYPE_XML, PostAdSession.getInstance().toXML()), 
					networkHandler, NetworkManager.getInstance().getAuthorizationHeader(), TAG_SUBMIT_AD);
		else
			NetworkManager.getInstance().put(url, RequestBody.create(NetworkManager.MEDIA_TYPE_XML, PostAdSession.getInstance().toXML()), 
					networkHandler, NetworkManager.getInstance().getAuthorizationHeader(), TAG_SUBMIT_AD);
	}
	/**
	 * Always sends a PUT with ad.toXML() as the body, and passes currentTag to NetworkManager as
	 * given. The response is parsed into the updated EBayAd.
	 */
	public void updateAd(EBayAd ad, final ObjectResponseHandler<EBayAd> handler, final EBayAPIRequestManager requestManager, final String currentTag) {
		
		final String url = "https://api.market.example/api/users/%userId%/ads".replace("%userId%", EBayProfileManager.getInstance().getLoggedProfile().getId())
				+(ad.getId()==null? "" : "/"+ad.getId());
		final ConnectionResponseHandler networkHandler = new ConnectionResponseHandler() {

			@Override
			public void onSuccess(ResponseBody result) {
				EBayAdParser adPostParser = new EBayAdParser(EBayApplication.context);
				try {
					handler.onSuccess(adPostParser.parseAd(result.byteStream(), url));
				} catch (EBayResponseException restException) {
					handler.onFailure(restException);
				}
				requestManager.removeRequest(currentTag);
			}

			@Override
			public void onFailure(EBayResponseException restException) {
				handler.onFailure(restException);
				requestManager.removeRequest(currentTag);
			}
		};
		NetworkManager.getInstance().put(url, RequestBody.create(NetworkManager.MEDIA_TYPE_XML, ad.toXML()), 
				networkHandler, NetworkManager.getInstance().getAuthorizationHeader(), currentTag);
	
	}
	
	/**
	 * In-memory copy of the stored "WATCH_LIST" ids. It is loaded when null or empty, and
	 * addWatchListCache and deleteWatchListCache keep it in step with storage.
	 */
	private ArrayList<String> cachedWatchListID;

	/**
	 * remove(adId) uses the Object overload, so it deletes the matching id string. Storage is
	 * written only when something was removed.
	 */
	public void deleteWatchListCache(String adId) {
		if(cachedWatchListID==null || cachedWatchListID.size() == 0)
			cachedWatchListID = getAllWatchListAdsID();
		if (cachedWatchListID.contains(adId)) {
			cachedWatchListID.remove(adId);
			MemoryUtils.saveObjectData("WATCH_LIST", cachedWatchListID);
		}
	}

	/**
	 * Appends the id only when it is absent, so the list never holds duplicates, and persists
	 * after the append. No size cap applies here.
	 */
	public void  addWatchListCache(String adId) {
		if(cachedWatchListID==null || cachedWatchListID.size() == 0)
			cachedWatchListID = getAllWatchListAdsID();
		if (!cachedWatchListID.contains(adId)){
			cachedWatchListID.add(adId);

			MemoryUtils.saveObjectData("WATCH_LIST", cachedWatchListID);
		}
	}
	/**
	 * Delete Ad from WatchList (Favourite)
	 * @param adId
	 * @param requestManager
	 * @param currentTag
	 */
	public void deleteWatchListAdsById(final String adId, EBayAPIRequestManager requestManager, final String currentTag) {

		// Returns without any request or callback when no profile or profile id is available.
		if(EBayProfileManager.getInstance().getLoggedProfile()==null || EBayProfileManager.getInstance().getLoggedProfile().getId()==null)
			return;

		final String url = "https://api.market.example/api/users/%userId%/watchlist/%adId%"
				.replace("%userId%", EBayProfileManager.getInstance().getLoggedProfile().getId())
				.replace("%adId%", adId);
		requestManager.addRequest(currentTag);
		NetworkManager.getInstance().delete(url, new ConnectionResponseHandler() {

			@Override
			public void onSuccess(ResponseBody result) {

				try {
					EBayAdParser parser = new EBayAdParser(mContext);
					// The parsed page is discarded. A parse exception skips the cache update and
					// the event, and the catch below swallows it.
					parser.parseAdPage(result.byteStream(), url);	
					//update
					deleteWatchListCache(adId);
					//post the event
					BusManager.getInstance().post(new BusUpdateWatchListAdEvent(null, adId));
					
				} catch (Exception e) {

				}
			}

			// Failures reach no handler, and the cache and bus are left unchanged.
			@Override
			public void onFailure(EBayResponseException restException) {
			}
		}, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(currentTag), null);

	}

	/**
	 * Add Ad to WatchList (Favourite)
	 * @param adId
	 * @param requestManager
	 * @param currentTag
	 */
	public void addWatchListAdsById(final String adId, final EBayAPIRequestManager requestManager, final String currentTag) {
		// Same login guard as deleteWatchListAdsById: it returns silently without a profile id.
		if(EBayProfileManager.getInstance().getLoggedProfile()==null || EBayProfileManager.getInstance().getLoggedProfile().getId()==null)
		return;
		
		final String url = "https://api.market.example/api/users/%userId%/watchlist/%adId%".replace("%userId%", EBayProfileManager.getInstance().getLoggedProfile().getId())
				.replace("%adId%", adId);

		requestManager.addRequest(currentTag);
		// Adds the ad with a PUT that carries an empty body. The response is parsed as a page and
		// searched for this ad.
		NetworkManager.getInstance().put(url, RequestBody.create(NetworkManager.MEDIA_TYPE_XML, ""), new ConnectionResponseHandler() {

			@Override
			public void onSuccess(ResponseBody result) {
				try { 
					EBayAdParser parser = new EBayAdParser(mContext);
					EBayPage<EBayAd> page = parser.parseAdPage(result.byteStream(), url);	
					ArrayList<EBayAd> list = page.getList();
					EBayAd adToPost = null;
					// Stops at the first ad whose id matches. If none matches, adToPost stays null
					// and the event is posted with a null ad.
					for (int i=0; i<list.size(); i++) {
						if (adId.equals(list.get(i).getId())) {
							adToPost = list.get(i);
							break;
						}
					}
					// update cache
					addWatchListCache(adId);
					// The tag is removed only on this success path, after the cache update.
					requestManager.removeRequest(currentTag);
					BusManager.getInstance().post(new BusUpdateWatchListAdEvent(adToPost, null));	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(EBayResponseException restException) {
			}
		}, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(currentTag));

	}
	
	/**
	 * Fixed tag used for the watchlist sync request.
	 */
	private final String GETALLFAVOURITEADS = "GETALLFAVOURITEADS";
	
	/**
	 * Checks that the profile has an email but sends its id as the owner. It fetches page 0 with
	 * up to 100 ads, uses no cache and a fresh request manager, then replaces the stored id list.
	 * cachedWatchListID is not refreshed, and a failure leaves storage unchanged.
	 */
	public void updateAllFavouriteAds() {
		if(EBayProfileManager.getInstance().getLoggedProfile()==null || EBayProfileManager.getInstance().getLoggedProfile().getEmail()==null)
			return;
		
		getAdsWatchList(new AdResponseHandler<EBayPage<EBayAd>>() {
			@Override
			public void onSuccess(EBayPage<EBayAd> page) {
				if (page!=null) {
					ArrayList<String> cacheList = new ArrayList<String>();
					for (int i=0; i<page.getList().size(); i++) {
						String id = page.getList().get(i).getId();
						cacheList.add(id);
					}
					MemoryUtils.saveObjectData("WATCH_LIST", cacheList);
				}
			}

			@Override
			public void onFailure(EBayResponseException restException) {
			}
		}, EBayProfileManager.getInstance().getLoggedProfile().getId(), 0, MAX_WATCH_LIST, new EBayNetworkCache(false, 0), new EBayAPIRequestManager(mContext), GETALLFAVOURITEADS);
		
		
	}
	
	/**
	 * @category Report Ad 
	 */
	
	/**
	 * Get the list of reasons for reporting an ad
	 * @param handler
	 */
	public void getReportReasons(final ObjectResponseHandler handler, final EBayAPIRequestManager requestManager, final String currentTag) {
		// Uses a caching EBayNetworkCache(true). No addRequest call happens here, and currentTag
		// is passed to NetworkManager as given.
		final String url = "https://flags.market.example/api/flags/ads/reasons";
		NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {

			@Override
			public void onSuccess(ResponseBody result) {
				EBayReportReasonParser parser = new EBayReportReasonParser(EBayApplication.context);
				try {
					handler.onSuccess(parser.parseReasons(result.byteStream(), url));
				} catch (EBayResponseException restException) {
					handler.onFailure(restException);
				}
				requestManager.removeRequest(currentTag);
			}

			@Override
			public void onFailure(EBayResponseException restException) {
				handler.onFailure(restException);
				requestManager.removeRequest(currentTag);
			}
		}, new EBayNetworkCache(true), NetworkManager.getInstance().getAuthorizationHeader(), currentTag);
	}

	/**
	 * Report ad
	 * @param handler
	 * @param adId
	 * @param yourEmail
	 * @param comment
	 * @param reason
	 */
	public void reportAd(final ObjectResponseHandler handler, final String adId, String yourEmail, String comment, String reason, final EBayAPIRequestManager requestManager, final String currentTag) {
		// A null email is replaced by the logged profile's email, so either an email or a login is
		// required.
		if (yourEmail==null) {
			yourEmail = EBayProfileManager.getInstance().getLoggedProfile().getEmail();
		}
		final String url = "https://flags.market.example/api/flags/ads/%adId%"
				.replace("%adId%", adId);
		String dataPost = "";
		dataPost += "<flag:flagAd locale=\"en_SG\" version=\"1.12\" xmlns:flag=\"http://www.schema-market.example/schema/flag/v1\">";
		dataPost += "<flag:email>"+escapeXml(yourEmail)+"</flag:email>";
		dataPost += "<flag:reason>"+escapeXml(reason)+"</flag:reason>";
		// The comment is wrapped in CDATA and each "]]>" is split across two sections. For example
		// "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>", which an XML parser reads back as
		// "a]]>b".
		if (comment != null) {
			dataPost += "<flag:comment><![CDATA["+comment.replace("]]>", "]]]]><![CDATA[>")+"]]></flag:comment>";
		}
		dataPost += "</flag:flagAd>";

		requestManager.addRequest(currentTag);
		RequestBody body = RequestBody.create(NetworkManager.MEDIA_TYPE_XML, dataPost);
		// Sent as a PUT, and the handler receives the raw response body.
		NetworkManager.getInstance().put(url, body, new ConnectionResponseHandler() {

			@Override
			public void onSuccess(ResponseBody result) {
				handler.onSuccess(result);
				requestManager.removeRequest(currentTag);
			}

			@Override
			public void onFailure(EBayResponseException restException) {
				handler.onFailure(restException);
				requestManager.removeRequest(currentTag);
			}
		}, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(currentTag));
	}

	/**
	 * Escapes xml special characters of a text placed in element content
	 */
	private static String escapeXml(String text) {
		// "&" must be replaced first, or the "&" in the entities added later would be escaped
		// again. "a<b&c" becomes "a&lt;b&amp;c". Null stays null, and string concatenation then
		// writes it as "null".
		if (text == null) return null;
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
    
    /**
	 * For network operator
	 */
    private void removeNetworkTag(String tag, EBayResponseException errorList) {
		// Keeps the tag only when the first error is a request cancel, or when the error list is
		// empty. With no error, or any other first error, the tag is removed.
		if(errorList == null || (errorList.getResponseErrorList().size()>0 && errorList.getResponseErrorList().get(0).getErrorCode() != EBayAPIResponseError.Type.NetworkRequestCancel)) {
			//remove the tag
			networkTags.remove(tag);
		}
    }
    
    /**
     * Only the count of stored tags is used. With two entries, it cancels "EBayAdManager1" and
     * "EBayAdManager2", then empties the list.
     */
    public void cancelNetworkRequest () {
    	for (int i=0; i<networkTags.size(); i++) {
    		NetworkManager.getInstance().cancelRequest(EBayAdManager.NETWORKFLAG+(i+1));
    	}
    	networkTags.clear();
    }
}
