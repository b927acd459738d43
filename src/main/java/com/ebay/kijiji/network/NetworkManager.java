/*
 * Sends HTTP GET, POST, PUT and DELETE requests and multipart file uploads through two OkHttp
 * clients built on first use, and reports each result asynchronously to a
 * ConnectionResponseHandler. URLs containing "ecg-api" go to one client and all others to the
 * second. Each public request method wraps the handler in a Callback from getResponseHandler. A
 * *FromNormalURL method then builds the request (URL passed through toLocalApi, Accept-Language
 * header, caller headers, tag), records the tag in tagsArray and enqueues the call. Recorded tags
 * let cancelRequest stop calls on both clients, and getResponseHandler turns HTTP errors and I/O
 * failures into EBayResponseException values.
 */
package com.ebay.kijiji.network;

import com.crittercism.app.Crittercism;
import com.ebay.kijiji.Log;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.ebay.kijiji.network.handler.ConnectionResponseHandler;
import com.ebay.kijiji.network.url.EBayURLSettings;
import com.ebay.kijiji.parser.error.EBayErrorParser;
import com.ebay.kijiji.utils.FunctionUtils;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLProtocolException;

import okio.Buffer;

public class NetworkManager {

	/**
	 * Shared media types for request bodies; postFile compares its mediaType argument with
	 * MEDIA_TYPE_JPG by reference to pick the uploaded file name.
	 */
	public static final MediaType MEDIA_TYPE_JSON = MediaType
			.parse("application/json; charset=utf-8");
	public static final MediaType MEDIA_TYPE_XML = MediaType
			.parse("title/xml; charset=utf-8");
	public static final MediaType MEDIA_TYPE_PNG = MediaType
			.parse("image/png");
	public static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
	
	/**
	 * 1024 * 1024 * 50 = 52,428,800 bytes. Both clients use this size, each in its own cache directory.
	 */
	private final int NETWORK_DEFAULT_CACHE_SIZE = 1024 * 1024 * 50;
	
	/**
	 * Limit for the authenticator in setAuthenticator. responseCount counts the current response
	 * plus every prior one, so a third challenge (count 3) stops retrying, and at most two
	 * authenticated retries are sent.
	 */
	private static final int MAX_RETRY = 3;
	
	/**
	 * Each client is built on first use by getEcgClient or getAppClient and kept for the life of
	 * this instance, with its own dispatcher, cache directory and interceptors.
	 */
	private OkHttpClient clientEcg;
	private OkHttpClient clientApp;
	private static NetworkManager networkConnect;
	/**
	 * Every tag passed to a request method is appended, duplicates included; nothing removes a tag
	 * when its call finishes.
	 */
	private ArrayList<String> tagsArray;//Retrieve all tags we being used;
	
	/**
	 * Set by the authenticator from setAuthenticator: true while a challenge for that host is
	 * being retried, false once MAX_RETRY is reached. The ecg flag is used when the host starts
	 * with "ecg-api", and the app flag for any other host.
	 */
	boolean ecgIsAuth = false;
	boolean appIsAuth = false;
	
	/**
	 * Builds one shared instance on first call; synchronized, so two threads calling first cannot
	 * each build one. The constructor is public, so code that calls it directly gets a separate
	 * instance with its own clients and tag list.
	 */
	public static synchronized NetworkManager getInstance() {
		if (networkConnect == null) {
			networkConnect = new NetworkManager();
		}
		return networkConnect;
	}
	
	public NetworkManager() {
		init();
	}

	/*********************************************************
	 * 
	 * Initialize methods
	 * 
	 *********************************************************/	
	public void init() {
		// Called from the constructor; calling it again replaces the list, so tags recorded
		// earlier can no longer be found for cancelling.
		tagsArray = new ArrayList<>();
	}

	
	
	/*********************************************************
	 * 
	 * Retrieve client for  ECG , APP , KPI
	 * 
	 *********************************************************/ 
	private OkHttpClient getEcgClient() {

		// Returns the existing client, so every call routed here shares one dispatcher, connection
		// pool and cache.
		if (clientEcg != null) {
			return clientEcg;
		} else {
			clientEcg = new OkHttpClient();
			
			// 1. setConnectTimeout
			clientEcg.setConnectTimeout(20, TimeUnit.SECONDS);

			// 2. setReadTimeout
			clientEcg.setReadTimeout(20, TimeUnit.SECONDS);

			// 3. setDispatcher
			int maxThreads = Runtime.getRuntime().availableProcessors();
			// With an unbounded LinkedBlockingQueue the pool never grows past its 15 core threads,
			// because extra threads start only when the queue refuses a task. The dispatcher also
			// caps running calls at 15 in total and per host, and holds the rest in its own ready
			// queue.
			ExecutorService executorService = new ThreadPoolExecutor(15,
					Integer.MAX_VALUE, 120, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
			clientEcg.setDispatcher(new Dispatcher(executorService));
			clientEcg.getDispatcher().setMaxRequests(15);
			clientEcg.getDispatcher().setMaxRequestsPerHost(15);

			// 4. setCache
			try {
				int cacheSize = NETWORK_DEFAULT_CACHE_SIZE;
				// 50 MB disk cache in the app cache directory under "okhttp-ecg". If building the
				// cache throws, the catch also skips both interceptor registrations below, and the
				// client then runs without logging or the Authorization header.
				clientEcg.setCache(new Cache(
						new File(EBayApplication.context.getCacheDir(), "okhttp-ecg"), cacheSize));
				
				// Application interceptors run in the order they are added, so the logger sees
				// each request before BasicAuthInterceptor adds the Authorization header.
				clientEcg.interceptors().add(new LoggingInterceptor());
				
				clientEcg.interceptors().add(new BasicAuthInterceptor("ecg-api"));


			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return clientEcg;
	}

	/**
	 * Same setup as getEcgClient, used for every URL without "ecg-api", with its own "okhttp-app"
	 * cache directory and the credentials BasicAuthInterceptor picks for the second host prefix.
	 */
	private OkHttpClient getAppClient() {

		if (clientApp != null) {
			return clientApp;
		} else {
			clientApp = new OkHttpClient();
			
			// 1. setConnectTimeout
			clientApp.setConnectTimeout(20, TimeUnit.SECONDS);

			// 2. setReadTimeout
			clientApp.setReadTimeout(20, TimeUnit.SECONDS);

			// 3. setDispatcher
			int maxThreads = Runtime.getRuntime().availableProcessors();
			ExecutorService executorService = new ThreadPoolExecutor(15,
					Integer.MAX_VALUE, 120, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
			clientApp.setDispatcher(new Dispatcher(executorService));
			clientApp.getDispatcher().setMaxRequests(15);
			clientApp.getDispatcher().setMaxRequestsPerHost(15);

			// 4. setCache
			try {
				int cacheSize = NETWORK_DEFAULT_CACHE_SIZE;
				clientApp.setCache(new Cache(
						new File(EBayApplication.context.getCacheDir(), "okhttp-app"), cacheSize));

				clientApp.interceptors().add(new LoggingInterceptor());

				clientApp.interceptors().add(new BasicAuthInterceptor("app.gumtree"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return clientApp;
	}

	/*********************************************************
	 * 
	 * GET / POST / PUT / DELETE methods
	 * 
	 *********************************************************/
	//GET response callback
	public void get(final String url, final ConnectionResponseHandler success_failure_handler, EBayNetworkCache netCache, HashMap<String, String> headerParams, String callTag){
		
		// The handler is wrapped first, so the enqueued call reports through getResponseHandler's
		// mapping of status codes and I/O failures.
		Callback tempCallbackHandler = getResponseHandler(success_failure_handler, url);

		getFromNormalURL(url, tempCallbackHandler, headerParams, netCache, callTag);
	} 
	
	/**
	 * Lower-level entry that takes a raw Callback, so callers can skip the error mapping that
	 * getResponseHandler applies.
	 */
	public void getFromNormalURL(String url, Callback callbackHandler, HashMap<String, String> headerParams, EBayNetworkCache netCache, String callTag){
		
		//get Request.Builder without any header added;
		Request.Builder rb = getBuilder();
		rb.url(toLocalApi(url));
		
		OkHttpClient currentClient ;

		//Set cachecontrol
		CacheControl cachecontrol = null;
		// With caching on, a stored response up to getCacheTime() seconds past its freshness is
		// used without a network round trip; for example, 300 lets a response stale by five
		// minutes be served. Otherwise noCache makes the client validate with the server before it
		// uses any stored copy.
		if(netCache!= null && netCache.getCache()){
			cachecontrol = new CacheControl.Builder().maxStale(netCache.getCacheTime(), TimeUnit.SECONDS).build(); 
		}else{//No use cache
			cachecontrol = new CacheControl.Builder().noCache().build(); 
		}
		rb.cacheControl(cachecontrol);
		
		//Add headers to Request;
		rb = addHeader(rb, headerParams);
		
		//Get client
		if(url.contains("ecg-api")){
			currentClient = getEcgClient();
		} else {
			currentClient = getAppClient();
		}
		
		//Add Tag
		tagsArray.add(callTag);
		//Build request
		Request request  = rb.tag(callTag).build();
		//Build the Call
		Call c = currentClient.newCall(request);
		
		//Perform the call
		c.enqueue(callbackHandler);		

	} 
	
	
	//Post response callback
	public void post(final String url, final RequestBody body, final ConnectionResponseHandler success_failure_handler, HashMap<String, String> headerParams, String callTag){
		
		Callback tempCallbackHandler = getResponseHandler(success_failure_handler, url);

		postFromNormalURL(url, body, tempCallbackHandler, headerParams, callTag);
	} 
	
	/**
	 * Same flow as getFromNormalURL, except that no CacheControl is set on the request.
	 */
	public void postFromNormalURL(final String url, final RequestBody body, final Callback callbackHandler, HashMap<String, String> headerParams, String callTag){
		
		//get Request.Builder without any header added;
		Request.Builder rb = getBuilder();
		rb.url(toLocalApi(url));
		rb.tag(callTag);
		rb.post(body);
		
		//Add headers to Request;
		rb = addHeader(rb, headerParams);
		
		OkHttpClient currentClient ;

		//Get client
		if(url.contains("ecg-api")){
			currentClient = getEcgClient();
		} else {
			currentClient = getAppClient();
		}
		
		//Add Tag
		tagsArray.add(callTag);
		
		//Build the call
		Call c = currentClient.newCall(rb.build());
		
		//Perform the call
		c.enqueue(callbackHandler);		

	}
	
	/**
	 * Uploads the file at path fileDir as one multipart form part named "file". The name is
	 * "file.jpg" only when mediaType is the MEDIA_TYPE_JPG instance itself; any other instance,
	 * even one parsed from the same string, gives "file.png". The file is read when the body is
	 * written during the call, not here.
	 */
	public void postFile(final String url, final String fileDir, MediaType mediaType, final ConnectionResponseHandler success_failure_handler, HashMap<String, String> headerParams, String callTag){
		
		
		File file = new File(fileDir);
		RequestBody body = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("file", mediaType == MEDIA_TYPE_JPG?"file.jpg":"file.png",
						RequestBody.create(mediaType, file)).build();
		
	
		Callback tempCallbackHandler = getResponseHandler(success_failure_handler, url);
		
		//get Request.Builder without any header added;
		Request.Builder rb = getBuilder();
		rb.url(toLocalApi(url));
		rb.tag(callTag);
		rb.post(body);
		
		//Add headers to Request;
		rb = addHeader(rb, headerParams);
		
		OkHttpClient currentClient ;
		
		//Get client
		if(url.contains("ecg-api")){
			currentClient = getEcgClient();
		} else {
			currentClient = getAppClient();
		}
		
		//Add Tag
		tagsArray.add(callTag);
		
		//Build the call
		Call c = currentClient.newCall(rb.build());
		
		//Perform the call
		c.enqueue(tempCallbackHandler);		

	}


	//Put response callback
	public void put(final String url, final RequestBody body, final ConnectionResponseHandler success_failure_handler, HashMap<String, String> headerParams, String callTag){
		
		Callback tempCallbackHandler = getResponseHandler(success_failure_handler, url);

		putFromNormalURL(url, body, tempCallbackHandler, headerParams, callTag);
	} 
	
	/**
	 * Same flow as postFromNormalURL, with a PUT body.
	 */
	public void putFromNormalURL(String url, RequestBody body, Callback callbackHandler, HashMap<String, String> headerParams, String callTag){
		
		//get Request.Builder without any header added;
		Request.Builder rb = getBuilder();
		rb.url(toLocalApi(url));
		rb.put(body);
		rb.tag(callTag);
		
		//Add headers to Request;
		rb = addHeader(rb, headerParams);
		
		OkHttpClient currentClient ;
		
		//Get client
		if(url.contains("ecg-api")){
			currentClient = getEcgClient();
		} else {
			currentClient = getAppClient();
		}
		
		//Add Tag
		tagsArray.add(callTag);
		
		//Build the call
		Call c = currentClient.newCall(rb.build());
		
		//Perform the call
		c.enqueue(callbackHandler);		

	}

	//Delete response callback
	public void delete(final String url, final ConnectionResponseHandler success_failure_handler, HashMap<String, String> headerParams, String callTag, RequestBody body){
		
		Callback tempCallbackHandler = getResponseHandler(success_failure_handler, url);

		deleteFromNormalURL(url, tempCallbackHandler, headerParams, callTag, body);
	} 
	
	public void deleteFromNormalURL(String url, Callback callbackHandler, HashMap<String, String> headerParams, String callTag, RequestBody body){
		
		//get Request.Builder without any header added;
		Request.Builder rb = getBuilder();
		rb.url(toLocalApi(url));
		rb.tag(callTag);
		// A DELETE that carries a body needs method(), because delete() builds the request without
		// a body.
		if(body != null){
			rb.method("DELETE", body);
		}else{
			rb.delete();
		}
		
		//Add headers to Request;
		rb = addHeader(rb, headerParams);
		
		OkHttpClient currentClient ;

		//Get client
		if(url.contains("ecg-api")){
			currentClient = getEcgClient();
		} else {
			currentClient = getAppClient();
		}
		
		//Add Tag
		tagsArray.add(callTag);
		
		//Build the call
		Call c = currentClient.newCall(rb.build());
		
		//Perform the call
		c.enqueue(callbackHandler);		

	}
	
	/*********************************************************
	 * 
	 * Cancel Request
	 * 
	 *********************************************************/ 
	//Cancel all cancellable requests pending or executing for this tag.
	public void cancelRequest(String tag){
		
		// Cancel service
		OkHttpClient tempClient;
		// getAppClient and getEcgClient build a client if none exists yet, so cancelling can
		// create a client that has never sent a request.
		tempClient = getAppClient();
		if (tempClient != null) {
			tempClient.cancel(tag);
			// Each remove drops only the first matching entry, so the two calls together remove at
			// most two copies of the tag.
			tagsArray.remove(tag);
		}

		tempClient = getEcgClient();
		if (tempClient != null) {
			tempClient.cancel(tag);
			tagsArray.remove(tag);
		}
		
	}
	
	//Cancel all cancellable requests pending or executing for the tracked tags
	private void cancelAllRequest(){
		
		// Cancels every recorded tag on both clients but leaves tagsArray unchanged, so the same
		// tags stay listed afterwards.
		try {
			if (tagsArray != null) {
			
				// Cancel app service
				OkHttpClient tempClient;
				tempClient = getAppClient();
				for (int i = 0; i < tagsArray.size(); i++) {
					tempClient.cancel(tagsArray.get(i));
				}
	
				// Cancel ecg service
				tempClient = getEcgClient();
				for (int i = 0; i < tagsArray.size(); i++) {
					tempClient.cancel(tagsArray.get(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	
	

	/*********************************************************
	 * 
	 * Add basic Header and add header based on request
	 * 
	 *********************************************************/ 
	private com.squareup.okhttp.Request.Builder addHeader(Request.Builder builder, HashMap<String, String> params){
		
		// Headers are appended with addHeader, so a key already set by getBuilder, such as
		// Accept-Language, ends up with two values instead of being replaced; a null map adds
		// nothing.
		if(params != null){
			Iterator<?> it = params.keySet().iterator();
			while (it.hasNext()) { 
				Object key = it.next();
				builder.addHeader((String) key, params.get(key));
			}
		}
		
		return builder;
	}
	
	/**
	 * With the system property "marketplace.api" set to the base URL of the marketplace API on
	 * this machine (e.g. http://127.0.0.1:8080), every request goes there, its host becoming the
	 * first path segment and its path and query kept. Unset, URLs go out as written.
	 */
	public static String toLocalApi(String url) {
		String base = System.getProperty("marketplace.api");
		// The base loses any trailing slashes and gains exactly one, so one slash always separates
		// it from the former host. A URL without an http or https scheme is left as it is, and an
		// empty property counts as unset.
		return base == null || base.isEmpty() ? url : url.replaceFirst("^https?://", base.replaceAll("/+$", "") + "/");
	}

	private Request.Builder getBuilder(){
		Request.Builder builder = new Request.Builder();
		// header() sets a single value; every request starts with this language header, and the
		// caller's headers are appended after it.
		builder.header("Accept-Language", "en_SG");
		return builder;
	}




	/*********************************************************
	 * 
	 * Assemble headers that used for ECG
	 * 
	 *********************************************************/ 
	public HashMap<String, String> getAuthorizationHeader() {
		return getAuthorizationHeader(null);
	}
	
	/**
	 * An explicit token takes precedence over the logged-in profile's token; with neither, no user
	 * header is added. X-ECG-VER is added in every case, so the map is never empty. Example: token
	 * "abc" gives X-ECG-Authorization-User "token=abc" plus X-ECG-VER "1.31".
	 */
	public HashMap<String, String> getAuthorizationHeader(String token) {
		HashMap<String, String> tempHeaders = new HashMap<>();
		
		//Use the logged profile's token unless a token is given
		if(EBayProfileManager.getInstance().getLoggedProfile() != null && token == null)
			tempHeaders.put("X-ECG-Authorization-User","token=" + EBayProfileManager.getInstance().getLoggedProfile().getToken());
		else if(token != null)
			tempHeaders.put("X-ECG-Authorization-User","token=" + token);
		
		
		
		tempHeaders.put("X-ECG-VER", "1.31");
		return tempHeaders;
	}

	/*********************************************************
	 * 
	 * Assemble authenticator :retries with the Authorization header until MAX_RETRY responses are reached
	 * 
	 *********************************************************/ 
	private OkHttpClient setAuthenticator(OkHttpClient client) {
		
		// OkHttp calls authenticate on a 401 challenge. Returning a request retries the call with
		// that request; returning null hands the challenge response to the caller.
		client.setAuthenticator(new com.squareup.okhttp.Authenticator() {

			@Override
			public Request authenticate(Proxy proxy, Response response) throws IOException {
				
				//Prepare authentication accroding to request url
				String tagetURL = response.request().url().getHost();
				String authentication = null;
				// Credentials are chosen by host prefix; for any other host authentication stays
				// null, and the retry repeats the request with its headers unchanged.
				if(tagetURL.startsWith("ecg-api") ){//K-API
					authentication = Credentials.basic(FunctionUtils.dataDecode(EBayURLSettings.AUTHENTICATION_BASE, EBayURLSettings.AUTHENTICATION_USERNAME),FunctionUtils.dataDecode(EBayURLSettings.AUTHENTICATION_BASE, EBayURLSettings.AUTHENTICATION_PASSWORD));
				}else if(tagetURL.startsWith("app.gumtree")){//KPI
					authentication = Credentials.basic(FunctionUtils.dataDecode(EBayURLSettings.AUTHENTICATION_BASE, EBayURLSettings.KPI_AUTHENTICATION_USERNAME),FunctionUtils.dataDecode(EBayURLSettings.AUTHENTICATION_BASE, EBayURLSettings.KPI_AUTHENTICATION_PASSWORD));
				}
				
				Log.d("api/ads setAuthenticator host:" + tagetURL);
				Log.d("api/ads setAuthenticator message:" + response.message() );
				Log.d("api/ads setAuthenticator message:" + responseCount(response) );
				
					// Example: the first 401 gives count 1 and a retry, the retry's 401 gives 2
					// and another retry, and the third 401 gives 3, which reaches MAX_RETRY,
					// clears the flag and stops.
					if(responseCount(response) >= MAX_RETRY){
						if(tagetURL.startsWith("ecg-api")){//K-API
							ecgIsAuth = false;
						}else{
							appIsAuth = false;
						}
						
						return null;
					}else{
						if(tagetURL.startsWith("ecg-api")){//K-API
							ecgIsAuth = true;
						}else{
							appIsAuth = true;
						}
					}
					
					Request.Builder tempBuilder = response.request().newBuilder();
					if(authentication != null){
						tempBuilder = tempBuilder.header("Authorization", authentication);
					}
					
					return tempBuilder.build();
			} 

			@Override
			public Request authenticateProxy(Proxy proxy, Response response)
					throws IOException {
				// Proxy challenges are never answered, so a 407 reaches the caller unchanged.
				return null;
			}
		});

		return client;
	}
	
	/**
	 * Counts the given response plus each one reached through priorResponse(), which OkHttp links
	 * when it retries or redirects a request; a first response counts as 1.
	 */
	private int responseCount(Response response) {
		int result = 1;
		while ((response = response.priorResponse()) != null) {
			result++;
		}
		return result;
	}

	/*********************************************************
	 * 
	 * Ready the onResponse  callback
	 * 
	 *********************************************************/ 
	public static Callback getResponseHandler(final ConnectionResponseHandler responseHandler, final String url){

		// Static, so it uses no instance state. OkHttp runs both callbacks on a dispatcher thread,
		// so the ConnectionResponseHandler is called off the thread that made the request.
		com.squareup.okhttp.Callback handler;
		handler = new com.squareup.okhttp.Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				EBayResponseException exception;					
				if(response == null)
					return;

				if (response.isSuccessful()) {
					// The body is handed over unread and is not closed here, so reading and
					// closing it falls to the handler.
					responseHandler.onSuccess(response.body());
				} else {
					InputStream responseStream = null;
					int responseCode = 0;
					responseCode = response.code();
					switch (responseCode){
					// A 401 is treated as an expired session: the logged profile is cleared, the
					// handler gets an invalid-token exception, and a BusLoginEvent(false) is
					// posted on the bus. The response body is not read in this case.
					case 401:
						EBayProfileManager.getInstance().clearLoggedProfile();
						exception = EBayResponseManager.getInstance()
								.createInvalidTokenException(url);
						responseHandler.onFailure(exception);
						BusManager.getInstance().post(
								new BusLoginEvent(false));
						
						GA.trackException(exception);
						Crittercism.logHandledException(exception);
						break;
					default:
						// Any other non-2xx status has its body parsed by EBayErrorParser into the
						// exception that is passed to the handler and reported.
						responseStream = response.body().byteStream();
						EBayErrorParser parser = new EBayErrorParser(
								EBayApplication.context);
						exception = parser.parseError(responseStream,
								url);
						responseHandler.onFailure(exception);
						
						GA.trackException(exception);
						Crittercism.logHandledException(exception);
						break;
					}
				}
			}

			@Override
			public void onFailure(Request r, IOException e) {
				// Connectivity is checked first, so a timeout or SSL error while offline is
				// reported as no network. InterruptedIOException covers socket timeouts, and
				// SSLProtocolException must be tested before the general IOException it extends.
				if(!FunctionUtils.checkConnectivity()){
					EBayResponseException ebayResponseException = EBayResponseManager.getInstance().createNoNetworkConnectionException(url);
					responseHandler.onFailure(ebayResponseException);
					
					GA.trackException(ebayResponseException);
					Crittercism.logHandledException(e);
					return;
				}else if(e instanceof InterruptedIOException){
					EBayResponseException ebayResponseException = EBayResponseManager.getInstance().createTimeoutConnectionException(url);
					responseHandler.onFailure(ebayResponseException);
					
					GA.trackException(ebayResponseException);
					Crittercism.logHandledException(e);
					return;
				}else if(e instanceof SSLProtocolException){
					EBayResponseException ebayResponseException = EBayResponseManager.getInstance().createSSLHandshakeException(url);
					responseHandler.onFailure(ebayResponseException);
					
					GA.trackException(ebayResponseException);
					Crittercism.logHandledException(e);
					return;
				}else if(e instanceof IOException){
					EBayResponseException ebayResponseException = EBayResponseManager.getInstance().createNetworkRequestException(url);
					responseHandler.onFailure(ebayResponseException);
					
					GA.trackException(ebayResponseException);
					Crittercism.logHandledException(e);
					return;
				}else{
					EBayResponseException ebayResponseException = EBayResponseManager.getInstance().createUndefinedException(
							e, url);
					responseHandler.onFailure(EBayResponseManager.getInstance().createUndefinedException(
							e, url));
					
					GA.trackException(ebayResponseException);
					Crittercism.logHandledException(e);
					return;
				}
			}

		};
		
		return handler;
	}
	
	/*********************************************************
	 * 
	 * Log interceptor
	 * 
	 *********************************************************/ 
	class LoggingInterceptor implements Interceptor {
		/**
		 * Logs the request URL, connection and headers, then any request body, then the response
		 * status, elapsed time, headers and body. X-ECG-Authorization-User is removed only from
		 * the logged copy of the headers, not from the request sent.
		 */
		@Override 
		public Response intercept(Chain chain) throws IOException {
			Request request = chain.request();

			// The nanoTime difference divided by 1e6 gives milliseconds; for example, 12,300,000
			// ns prints as 12.3ms.
			long t1 = System.nanoTime();
			Log.d("OkHttp", String.format("Sending request %s on %s%n%s",
					request.url(), chain.connection(),
					request.headers().newBuilder().removeAll("X-ECG-Authorization-User").build()));
			if(request.body() != null){
				Log.d("OkHttp", bodyToString(request));
			}

			Response response = chain.proceed(request);

			if (response == null || response.body() == null) {
				return null;
			}

			String responseBodyString = null;
			Response responseCopy = null;
			try {
				ResponseBody responseBody = response.body();
				// A response body can be read only once, so it is read fully into a String, and
				// the caller gets a copy of the response with a new in-memory body built from
				// those bytes. The original body is closed in finally.
				responseBodyString = responseBody.string();
				responseCopy = response.newBuilder()
						.body(ResponseBody.create(responseBody.contentType(), responseBodyString.getBytes()))
						.build();

				long t2 = System.nanoTime();
				Log.d("OkHttp", String.format(
						"Received %s response for %s in %.1fms%n%s",
						response.code(), response.request().url(),
						(t2 - t1) / 1e6d, response.headers()));

				Log.d("OkHttp", responseBodyString);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				response.body().close();
			}
			return responseCopy;

		}
	}

	public class BasicAuthInterceptor implements Interceptor {

		private String credential;
		
		/**
		 * The credential is computed once per client from the host prefix given here; for a prefix
		 * matching neither host, credential stays null.
		 */
		public BasicAuthInterceptor(String tagetURL) {
			String authentication = null;
			if(tagetURL.startsWith("ecg-api") ){//K-API
				authentication = Credentials.basic(FunctionUtils.dataDecode(EBayURLSettings.AUTHENTICATION_BASE, EBayURLSettings.AUTHENTICATION_USERNAME),FunctionUtils.dataDecode(EBayURLSettings.AUTHENTICATION_BASE, EBayURLSettings.AUTHENTICATION_PASSWORD));
				credential = authentication;
			}else if(tagetURL.startsWith("app.gumtree")){//KPI
				authentication = Credentials.basic(FunctionUtils.dataDecode(EBayURLSettings.AUTHENTICATION_BASE, EBayURLSettings.KPI_AUTHENTICATION_USERNAME),FunctionUtils.dataDecode(EBayURLSettings.AUTHENTICATION_BASE, EBayURLSettings.KPI_AUTHENTICATION_PASSWORD));
				credential = authentication;
			}
			
		}

		@Override
		public Response intercept(Chain chain) throws IOException {
			// header() replaces rather than appends, so an Authorization value from the caller's
			// header map is overwritten on every request.
			Request request = chain.request().newBuilder().header("Authorization", credential).build();
			return chain.proceed(request);
		}
	}
	
	/**
	 * Writes the request body into an in-memory okio Buffer and decodes it as UTF-8 for logging;
	 * on an IOException it returns a fixed text instead of failing the call. For postFile uploads
	 * this reads the whole file into memory.
	 */
	private static String bodyToString(final Request request) {

		try {
			final Request copy = request.newBuilder().build();
			final Buffer buffer = new Buffer();
			copy.body().writeTo(buffer);
			return buffer.readUtf8();
		} catch (final IOException e) {
			return "did not work";
		}
	}
}
