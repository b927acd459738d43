/*
 * Keeps the signed-in user's profile in a lazily created singleton, holding it in memory and
 * persisting it through MemoryUtils under the LOGIN_SESSION key. The class also wraps the profile
 * service's HTTP calls. Login posts form credentials and parses the XML reply, then fetches the
 * full JSON profile with the returned token before storing it, registering push and posting a
 * login event. Logout unregisters push and clears session-scoped caches. Other methods fetch,
 * search, update and upload profile data, and read or change follow relations, tracking each
 * request by a tag kept either in the caller's EBayAPIRequestManager or in the local networkTags
 * list.
 */
package com.ebay.kijiji.manager.profile;

import android.content.Context;
import android.provider.Settings;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusLoginEvent;
import com.ebay.kijiji.event.BusUnreadMessageEvent;
import com.ebay.kijiji.manager.EBayNotificationManager;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.message.EBayMessageManager;
import com.ebay.kijiji.manager.profile.handler.ProfileResponseHandler;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.model.profile.EBayUserProfileList;
import com.ebay.kijiji.network.NetworkManager;
import com.ebay.kijiji.network.error.EBayAPIResponseError;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.ebay.kijiji.network.handler.ConnectionResponseHandler;
import com.ebay.kijiji.parser.profile.EBayProfileJSONParser;
import com.ebay.kijiji.parser.profile.EBayProfileXMLParser;
import com.ebay.kijiji.utils.CriteoHelper;
import com.ebay.kijiji.utils.FunctionUtils;
import com.ebay.kijiji.utils.MemoryUtils;
import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class EBayProfileManager {

    /**
     * Prefix of the tags that updateProfile, uploadProfilePic, addFollowees and deleteFollowees
     * put in networkTags.
     */
    private static final String NETWORKFLAG = "EBayProfileManager";
    public static final int MAX_FOLLOW_SIZE = 100;
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static EBayProfileManager mProfileManager = null;

    /**
     * Counter appended to the tags of getFollowees and getFollowers so repeated calls get distinct
     * tags. Because of the post-increment, the first call uses 0 and the next uses 1.
     */
    private int instance_threadCount = 0;
    /**
     * In-memory copy of the signed-in profile. It is null when signed out or not yet read from
     * storage, and getLoggedProfile fills it on demand.
     */
    private EBayProfile mProfile = null;
    /**
     * Tags of the requests this class tracks itself rather than through a caller's request
     * manager.
     */
    private ArrayList<String> networkTags;

    /**
     * Construction prepares the tag list and loads any persisted session at once, so mProfile is
     * ready before the first call.
     */
    public EBayProfileManager(Context context) {
        super();
        init();
    }

    /**
     * Synchronized so two threads cannot both see null and build two instances. The instance is
     * built with the application-wide context.
     */
    public synchronized static EBayProfileManager getInstance() {
        if (mProfileManager == null) {
            mProfileManager = new EBayProfileManager(EBayApplication.context);
        }
        return mProfileManager;
    }

    private void init() {
        networkTags = new ArrayList<>();
        // Preloads the stored session so isLogged is answered from memory afterwards.
        getLoggedProfile();
    }

    /**
     * This setter and the two after it change nothing when no one is signed in. Otherwise they
     * re-save the whole profile so the stored copy matches the one in memory.
     */
    public void setProfilePic(String profilePic) {
        if (mProfile != null) {
            mProfile.setProfilePic(profilePic);
            setLoggedProfile(mProfile);
        }

    }

    public void setProfileName(String name) {
        if (mProfile != null) {
            mProfile.setNickname(name);
            setLoggedProfile(mProfile);
        }

    }

    public void setCoverImage(String cover) {
        if (mProfile != null) {
            mProfile.setCoverImage(cover);
            setLoggedProfile(mProfile);
        }
    }

    /**
     * Every profile change goes through here so memory and storage stay in step. Passing null
     * clears both.
     */
    private void setLoggedProfile(EBayProfile profile) {
        mProfile = profile;
        MemoryUtils.saveObjectData("LOGIN_SESSION", profile);
    }

    /**
     * Storage is read only while mProfile is null. After a logout each call reads storage again
     * and gets null back.
     */
    public EBayProfile getLoggedProfile() {
        if (mProfile == null) {
            mProfile = (EBayProfile) MemoryUtils.getObjectData("LOGIN_SESSION");
        }
        return mProfile;
    }

    /**
     * A stored profile without an id counts as signed out.
     */
    public boolean isLogged() {
        return getLoggedProfile() != null && getLoggedProfile().getId() != null;
    }

    /**
     * When signed in, this starts two asynchronous unregistrations: one by device and user id, one
     * by email. Each posts BusLoginEvent(false) on both success and failure, but signs out of the
     * social login SDK only on success. The id and email are read while the calls are built,
     * before clearLoggedProfile runs. Since the local session is cleared without waiting, the
     * callbacks run after the profile is already gone.
     */
    public void logout(EBayAPIRequestManager requestManager, String tag) {

        if (getLoggedProfile() != null && getLoggedProfile().getId() != null) {

            // ANDROID_ID identifies this device to the push unregistration call.
            String strDeviceId = Settings.Secure.getString(EBayApplication.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            EBayNotificationManager.getInstance().removeGCM(new ObjectResponseHandler<Object>() {
                @Override
                public void onSuccess(Object response) {
                    Log.d("new GCM logout ");
                    BusManager.getInstance().post(new BusLoginEvent(false));
                    LoginManager.getInstance().logOut();
                }

                @Override
                public void onFailure(EBayResponseException e) {
                    // Each returned error message is logged before the logged-out event is posted.
                    for (int i = 0; i < e.getResponseErrorList().size(); i++) {
                        Log.i("logout Register GCM Id", "logout GCM Id fail inner: " + e.getResponseErrorList().get(i).getErrorMessage());
                    }
                    BusManager.getInstance().post(new BusLoginEvent(false));
                }
            }, strDeviceId, getLoggedProfile().getId(), requestManager, tag);

            EBayNotificationManager.getInstance().updateUserDeviceId(EBayNotificationManager.LoginType.LOGOUT, getLoggedProfile().getEmail(), new ObjectResponseHandler<Object>() {
                @Override
                public void onSuccess(Object response) {
                    Log.d("old GCM logout ");
                    BusManager.getInstance().post(new BusLoginEvent(false));
                    LoginManager.getInstance().logOut();
                }

                @Override
                public void onFailure(EBayResponseException e) {
                    BusManager.getInstance().post(new BusLoginEvent(false));
                }
            });
        }
        // Runs whether or not anyone was signed in, so calling logout twice is harmless.
        clearLoggedProfile();

        // Criteo hashed email
        CriteoHelper.injectHashedEmail(null);
    }

    /**
     * Saving null under LOGIN_SESSION makes isLogged() false, and the next getLoggedProfile()
     * reloads nothing. The follower cache, temporary picture keys and unread count (with its
     * bubble and badge) are dropped too, so they don't carry over to the next user.
     */
    public void clearLoggedProfile() {
        setLoggedProfile(null);
        setFollowerCache(null);
        MemoryUtils.removeData("TEMP_COVER_IMAGE");
        MemoryUtils.removeData("TEMP_PROFILE_PIC");
        EBayMessageManager.getInstance().setUnreadConversationCount(0);
        BusManager.getInstance().post(new BusUnreadMessageEvent(0));
        EBayMessageManager.getInstance().updateBadgeCount(0);
    }

    /**
     * Its name is the prefix of the tag for the profile fetch inside login, giving "GETPROFILE"
     * followed by the user id.
     */
    public enum RequestType {
        GETPROFILE
    }

    /**
     * Passing null replaces the cached list with null; clearLoggedProfile does this at logout.
     */
    public void setFollowerCache(ArrayList<EBayProfile> followers) {
        MemoryUtils.saveObjectData("KEY_POST_USER_FOLLOWERS", followers);
    }

    /**
     * Unchecked cast of whatever was last saved under the key. It returns null after a logout or
     * before any list was saved.
     */
    public ArrayList<EBayProfile> getFollowerCache() {
        return (ArrayList<EBayProfile>) MemoryUtils.getObjectData("KEY_POST_USER_FOLLOWERS");
    }

    /**
     * Plain credential login. The null type is handled the same as LoginType.DeFault.
     */
    public void login(final ObjectResponseHandler<EBayProfile> handler, final String email, String password, final EBayAPIRequestManager requestManager, final String tag) {
        login(handler, email, password, requestManager, tag, null);
    }

    public enum LoginType {DeFault, Facebook}

    /**
     * Runs in two stages. The credential post returns a profile with id, token and email. A second
     * request then fetches the full profile with that token. Only after that are the session
     * stored, push registered, the handler called and BusLoginEvent(true) posted. If the second
     * request fails, the first-stage profile is used instead.
     */
    public void login(final ObjectResponseHandler<EBayProfile> handler, final String username, String password, final EBayAPIRequestManager requestManager, final String tag, final LoginType type) {
        FormEncodingBuilder b = new FormEncodingBuilder();
        b.add("username", username);
        b.add("password", password);
        // Only a Facebook login adds rel=facebook. A null type or DeFault sends just the two
        // credential fields.
        if ((type != null) && type.equals(LoginType.Facebook))
            b.add("rel", "facebook");
        final String url = "https://api.classifieds.example/api/users/login";
        final RequestBody body = b.build();
        // Registered before the post so the caller's manager can address the request through
        // getAbsoluteRequestTag. It is removed at the end of onSuccess or in onFailure.
        requestManager.addRequest(tag);

        NetworkManager.getInstance().post(url, body, new ConnectionResponseHandler() {

            @Override
            public void onSuccess(ResponseBody responseBody) {
                EBayProfileXMLParser parser = new EBayProfileXMLParser(EBayApplication.context);
                try {
                    // Parse errors from the XML reply go to the catch blocks below and reach the
                    // handler as failures.
                    final EBayProfile profile = parser.parseProfile(responseBody.byteStream(), url);
                    // The email is remembered under EMAIL only for non-Facebook logins.
                    if ((type == null) || !type.equals(LoginType.Facebook)) {
                        MemoryUtils.saveData("EMAIL", profile.getEmail());
                    }
                    // The token is passed explicitly because the session is not stored yet, so the
                    // default authorization header would not carry it.
                    getProfile(profile.getId(), new ObjectResponseHandler<EBayProfile>() {
                        @Override
                        public void onSuccess(EBayProfile response) {
                            // The token and email from the login reply are copied onto the fetched
                            // profile so the stored session keeps both.
                            response.setToken(profile.getToken());
                            response.setEmail(profile.getEmail());
                            setLoggedProfile(response);
                            Log.i("new login GCM Id", "new login before GCM Id");
                            requestManager.removeRequest(RequestType.GETPROFILE.toString() + profile.getEmail());

                            // Criteo hashed email
                            CriteoHelper.injectHashedEmail(response.getEmail());

                            // Push registration runs before the handler is told, and its result
                            // never changes the login outcome.
                            registerPush(response, requestManager, tag);

                            handler.onSuccess(response);
                            BusManager.getInstance().post(new BusLoginEvent(true));
                        }

                        @Override
                        public void onFailure(EBayResponseException e) {

                            // Fallback: the smaller login-reply profile becomes the session, so
                            // the login still succeeds for the caller.
                            setLoggedProfile(profile);

                            // Criteo hashed email
                            CriteoHelper.injectHashedEmail(profile.getEmail());

                            registerPush(profile, requestManager, tag);

                            handler.onSuccess(profile);
                            BusManager.getInstance().post(new BusLoginEvent(true));
                            requestManager.removeRequest(RequestType.GETPROFILE.toString() + profile.getId());
                        }
                    }, requestManager, RequestType.GETPROFILE.toString() + profile.getId(), profile.getToken());
                } catch (IOException e1) {
                    handler.onFailure(EBayResponseManager.getInstance().createIOException(e1, url));
                } catch (EBayResponseException e) {
                    handler.onFailure(e);
                }
                // This runs right after the profile fetch is started, not after it ends. The outer
                // tag is released while the inner request may still be pending, and the handler is
                // called later from that request.
                requestManager.removeRequest(tag);
            }

            @Override
            public void onFailure(EBayResponseException exception) {
                handler.onFailure(exception);
                requestManager.removeRequest(tag);
            }
        }, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(tag));
    }

    /**
     * Starts two registrations that mirror the two unregistrations in logout. Their results are
     * only logged and never passed to any caller.
     */
    private void registerPush(EBayProfile profile, final EBayAPIRequestManager requestManager, final String tag) {
        String strDeviceId = Settings.Secure.getString(EBayApplication.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        EBayNotificationManager.getInstance().updateGCM(new ObjectResponseHandler<Object>() {
            @Override
            public void onSuccess(Object response) {
                Log.i("new Registered GCM Id", "new Registered GCM Id");
            }

            @Override
            public void onFailure(EBayResponseException e) {

                for (int i = 0; i < e.getResponseErrorList().size(); i++) {
                    Log.i("new Register GCM Id", "new getResponseErrorList GCM Id fail inner: " + e.getResponseErrorList().get(i).getErrorMessage());
                }

            }
        }, strDeviceId, profile.getId(), requestManager, tag);

        EBayNotificationManager.getInstance().updateUserDeviceId(EBayNotificationManager.LoginType.LOGIN, profile.getEmail(), new ObjectResponseHandler<Object>() {
            @Override
            public void onSuccess(Object response) {
                Log.i("old Registered GCM Id", "old Registered GCM Id");
            }

            @Override
            public void onFailure(EBayResponseException e) {

            }
        });
    }

    private String getLoginJson(String email, String password) {
        return "{\"username\":\"" + email + "\", \"password\":\"" + password + "\"}";
    }

    /**
     * Email and password go through escapeXml before being placed in the registration document.
     */
    private String getRegisterXML(String email, String password) {
        return "<user:user-registration xmlns:user=\"http://www.ebayclassifiedsgroup.com/schema/user/v1\" locale=\"en_ZA\" version=\"1.16\"><user:email>" + escapeXml(email) + "</user:email><user:password>" + escapeXml(password) + "</user:password><user:rel></user:rel></user:user-registration>";
    }

    // Escapes markup characters so user input cannot alter the request XML
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time. For example, "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Posts the XML registration. Success passes a null profile without reading the reply, so the
     * caller still has to log in to get a session.
     */
    public void register(final ObjectResponseHandler<EBayProfile> handler, final String email, String password, final EBayAPIRequestManager requestManager, final String tag) {
        final String url = "https://api.classifieds.example/api/users";
        requestManager.addRequest(tag);

        NetworkManager.getInstance().post(url, RequestBody.create(NetworkManager.MEDIA_TYPE_XML, getRegisterXML(email, password)),
                new ConnectionResponseHandler() {

                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        handler.onSuccess(null);
                    }

                    @Override
                    public void onFailure(EBayResponseException exception) {
                        handler.onFailure(exception);
                        requestManager.removeRequest(tag);
                    }
                }, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(tag));
    }

    /**
     * The email is put directly into the path, and the body is an empty XML payload. Success
     * passes null because the reply carries no profile.
     */
    public void forgotPassword(final ObjectResponseHandler<EBayProfile> handler, String email, final EBayAPIRequestManager requestManager, final String tag) {
        requestManager.addRequest(tag);
        final String url = "https://api.classifieds.example/api/users/" + email + "/forgotpassword";

        NetworkManager.getInstance().post(url, RequestBody.create(NetworkManager.MEDIA_TYPE_XML, ""),
                new ConnectionResponseHandler() {

                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        handler.onSuccess(null);
                    }

                    @Override
                    public void onFailure(EBayResponseException exception) {
                        handler.onFailure(exception);
                        requestManager.removeRequest(tag);
                    }
                }, NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(tag));
    }

    /**
     * A null token makes the call below use the default authorization header.
     */
    public void getProfile(String userId, final ObjectResponseHandler<EBayProfile> handler, final EBayAPIRequestManager manager, final String tag) {
        getProfile(userId, handler, manager, tag, null);
    }

    /**
     * The user id is URL-encoded before it replaces the placeholder. In both callbacks the handler
     * is called before the tag is removed from the request manager.
     */
    public void getProfile(String userId, final ObjectResponseHandler<EBayProfile> handler, final EBayAPIRequestManager requestManager, final String tag, String accessToken) {
        // One path segment is built from the encoded id, so characters such as '/' in an id cannot
        // change the path.
        final String url = "https://profile.classifieds.example/api/users/%userId%/profile".replace("%userId%", FunctionUtils.stringEncode(userId, "utf-8"));
        requestManager.addRequest(tag);

        NetworkManager.getInstance().get(url,
                new ConnectionResponseHandler() {

                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        try {
                            EBayProfile response = new EBayProfileJSONParser(EBayApplication.context).parseProfile(responseBody.byteStream(), url);
                            handler.onSuccess(response);
                        } catch (EBayResponseException e) {
                            handler.onFailure(e);
                        }
                        requestManager.removeRequest(tag);
                    }

                    @Override
                    public void onFailure(EBayResponseException exception) {
                        handler.onFailure(exception);
                        requestManager.removeRequest(tag);
                    }
                }, null, (accessToken == null) ? NetworkManager.getInstance().getAuthorizationHeader() : NetworkManager.getInstance().getAuthorizationHeader(accessToken), requestManager.getAbsoluteRequestTag(tag));
    }

    /**
     * Passing a null name leaves out the nickname filter, so this lists all users.
     */
    public void getProfile(int page, int size, final ObjectResponseHandler<EBayUserProfileList> handler, final EBayAPIRequestManager manager, final String tag) {
        getProfile(null, page, size, handler, manager, tag);

    }

    /**
     * With name null, page 0 and size 20, the query ends in
     * "sort=-priority,-followerCount&page=0&size=20&fetchPictureAds=true". With name "bo",
     * "&nickname=~bo" comes before the page part. The cache setting here is always true with 5 *
     * 60 = 300 as its second argument, while the follow lists pass 600 and let the caller choose
     * the flag.
     */
    public void getProfile(String name, int page, int size, final ObjectResponseHandler<EBayUserProfileList> handler, final EBayAPIRequestManager requestManager, final String tag) {
        final String url = "https://profile.classifieds.example/api/users?sort=-priority,-followerCount" + (name == null ? "" : ("&nickname=~" + FunctionUtils.stringEncode(name, "utf-8"))) + "&page=" + page + "&size=" + size + "&fetchPictureAds=true";
        final EBayProfileJSONParser parser = new EBayProfileJSONParser(EBayApplication.context);
        requestManager.addRequest(tag);

        NetworkManager.getInstance().get(url,
                new ConnectionResponseHandler() {
                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        try {
                            EBayUserProfileList response = parser.parseUserProfileList(responseBody.byteStream(), url);
                            handler.onSuccess(response);
                        } catch (EBayResponseException e) {
                            handler.onFailure(e);
                        }
                        requestManager.removeRequest(tag);
                    }

                    @Override
                    public void onFailure(EBayResponseException exception) {
                        handler.onFailure(exception);
                        requestManager.removeRequest(tag);
                    }
                }, new EBayNetworkCache(true, 5 * 60), NetworkManager.getInstance().getAuthorizationHeader(), requestManager.getAbsoluteRequestTag(tag));
    }

    /**
     * Requires a signed-in session because the URL uses the stored profile's id. The whole given
     * profile is sent as JSON. Only alias, nickname, tagline and phone from the reply are copied
     * into the stored session, so other local fields such as the picture and cover stay as they
     * were. The handler receives the parsed reply itself.
     */
    public void updateProfile(final EBayProfile profile, final ObjectResponseHandler<EBayProfile> handler) {
        // The tag number follows the list size. With two tags pending, the new tag is
        // "EBayProfileManager3".
        final String tag = NETWORKFLAG + (networkTags.size() + 1);
        networkTags.add(tag);
        final String url = "https://profile.classifieds.example/api/users/%userId%/profile".replace("%userId%", getLoggedProfile().getId());
        final RequestBody body = RequestBody.create(NetworkManager.MEDIA_TYPE_JSON, profile.toProfileJSONString());
        NetworkManager.getInstance().post(url, body,
                new ConnectionResponseHandler() {
                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        EBayProfileJSONParser parser = new EBayProfileJSONParser(EBayApplication.context);
                        try {
                            EBayProfile response = parser.parseProfile(responseBody.byteStream(), url);
                            mProfile.setAlias(response.getAlias());
                            mProfile.setNickname(response.getNickname());
                            mProfile.setTagline(response.getTagline());
                            mProfile.setPhone(response.getPhone());
                            // Re-saving persists the four copied fields in storage too.
                            setLoggedProfile(mProfile);
                            handler.onSuccess(response);
                        } catch (EBayResponseException e) {
                            handler.onFailure(e);
                        }
                        removeNetworkTag(tag, null);
                    }

                    @Override
                    public void onFailure(EBayResponseException exception) {
                        handler.onFailure(exception);
                        removeNetworkTag(tag, exception);
                    }
                }, NetworkManager.getInstance().getAuthorizationHeader(), tag);
    }

    public enum ProfilePicType {PROFILE_PIC, COVER_PHOTO}

    /**
     * Any type other than PROFILE_PIC selects the cover-image endpoint. The file is sent with the
     * PNG media type whatever its content, and the reply is handed back as a raw JsonObject
     * without updating the stored profile.
     */
    public void uploadProfilePic(final ProfilePicType type, String path, final ObjectResponseHandler<JsonObject> handler) {
        String requestUrl = "https://profile.classifieds.example/api/users/%userId%/files/profilePic";
        if (type != ProfilePicType.PROFILE_PIC) {
            requestUrl = "https://profile.classifieds.example/api/users/%userId%/files/coverImage";
        }
        // Requires a signed-in session; the id comes from the stored profile.
        requestUrl = requestUrl.replace("%userId%", getLoggedProfile().getId());

        final String tag = NETWORKFLAG + (networkTags.size() + 1);
        networkTags.add(tag);
        final String url = requestUrl;
        NetworkManager.getInstance().postFile(url, path, NetworkManager.MEDIA_TYPE_PNG, new ConnectionResponseHandler() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                InputStreamReader inputStreamReader = new InputStreamReader(responseBody.byteStream());
                JsonReader reader = new JsonReader(inputStreamReader);
                // Lenient mode lets Gson accept JSON that strict parsing would reject.
                reader.setLenient(true);
                JsonObject profileJSONObject = new JsonParser().parse(reader).getAsJsonObject();
                handler.onSuccess(profileJSONObject);
                removeNetworkTag(tag, null);
            }

            @Override
            public void onFailure(EBayResponseException exception) {
                handler.onFailure(exception);
                removeNetworkTag(tag, exception);
            }
        }, NetworkManager.getInstance().getAuthorizationHeader(), tag);
    }

    /**
     * Uses the signed-in user's id, so a session must exist.
     */
    public void getFollowees(int pageIndex, int size, boolean canUseCachedData, EBayAPIRequestManager requestManager, final ProfileResponseHandler<EBayUserProfileList> handler) {
        getFollowees(pageIndex, size, canUseCachedData, requestManager, getLoggedProfile().getId(), handler);
    }

    public void getFollowees(int pageIndex, int size, boolean canUseCachedData, EBayAPIRequestManager requestManager, String profileId, final ProfileResponseHandler<EBayUserProfileList> handler) {
        // For page 2, size 20 and user id 42, the path becomes
        // "users/42/followees?sort=-priority,-followerCount&page=2&size=20".
        String requestUrl = ("https://profile.classifieds.example/api/users/%userID%/followees?sort=-priority,-followerCount&page=" + pageIndex + "&size=" + size).replace("%userID%", profileId);
        final String url = requestUrl;
        // The first call on an instance yields "EBayProfileManager0_getfollowees".
        final String tag = "EBayProfileManager" + (instance_threadCount++) + "_getfollowees";
        requestManager.addRequest(tag);

        NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                EBayProfileJSONParser parser = new EBayProfileJSONParser(EBayApplication.context);
                try {
                    removeNetworkTag(tag, null);
                    handler.onSuccess(parser.parseUserProfileList(responseBody.byteStream(), url));
                } catch (EBayResponseException e) {
                    removeNetworkTag(tag, e);
                    handler.onFailure(e);
                }
            }

            @Override
            public void onFailure(EBayResponseException exception) {
                networkTags.remove(tag);
                handler.onFailure(exception);
            }
        }, new EBayNetworkCache(canUseCachedData, 10 * 60), NetworkManager.getInstance().getAuthorizationHeader(), tag);
    }

    /**
     * Uses the signed-in user's id, so a session must exist.
     */
    public void getFollowers(int pageIndex, int size, boolean findFromLocal, EBayAPIRequestManager requestManager, final ProfileResponseHandler<EBayUserProfileList> handler) {
        getFollowers(pageIndex, size, findFromLocal, requestManager, getLoggedProfile().getId(), handler);
    }

    public void getFollowers(int pageIndex, int size, boolean findFromLocal, EBayAPIRequestManager requestManager, String profileId, final ProfileResponseHandler<EBayUserProfileList> handler) {
        String requestUrl = ("https://profile.classifieds.example/api/users/%userID%/followers?sort=-priority,-followerCount&page=" + pageIndex + "&size=" + size).replace("%userID%", profileId);
        final String url = requestUrl;
        // The counter is shared with getFollowees, so the two kinds of call never reuse a number.
        final String tag = "EBayProfileManager_getfollowers_" + (instance_threadCount++);
        requestManager.addRequest(tag);

        NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                EBayProfileJSONParser parser = new EBayProfileJSONParser(EBayApplication.context);
                try {
                    removeNetworkTag(tag, null);
                    handler.onSuccess(parser.parseUserProfileList(responseBody.byteStream(), url));
                } catch (EBayResponseException e) {
                    removeNetworkTag(tag, e);
                    handler.onFailure(e);
                }
            }

            @Override
            public void onFailure(EBayResponseException exception) {
                removeNetworkTag(tag, exception);
                handler.onFailure(exception);
            }
        }, new EBayNetworkCache(findFromLocal, 10 * 60), NetworkManager.getInstance().getAuthorizationHeader(), tag);
    }

    //targetId: userId
    public void addFollowees(String userId, final ProfileResponseHandler<EBayUserProfileList> handler) {

        // When no one is signed in nothing is sent, and the handler is never called.
        if (getInstance().isLogged()) {
            // The signed-in user follows the user given by userId.
            final String url = "https://profile.classifieds.example/api/users/%userID%/followees/%targetID%/?sort=-priority,-followerCount".replace("%userID%", getInstance().getLoggedProfile().getId()).replace("%targetID%", userId);
            // Tags are the prefix plus the target id plus "a", so an add and a delete for the same
            // user get different tags. A second add for the same user while the first is pending
            // adds a duplicate entry, and each removal drops one of them.
            final String tag = NETWORKFLAG + (userId) + "a";
            networkTags.add(tag);
            NetworkManager.getInstance().post(url, RequestBody.create(NetworkManager.MEDIA_TYPE_XML, ""), new ConnectionResponseHandler() {
                @Override
                public void onSuccess(ResponseBody responseBody) {
                    EBayProfileJSONParser parser = new EBayProfileJSONParser(EBayApplication.context);
                    try {
                        removeNetworkTag(tag, null);
                        // The reply is read as a JSON array of profiles.
                        handler.onSuccess(parser.parseUserProfileList(responseBody.byteStream(), null, EBayProfileJSONParser.JSONType.JSONArray, url));
                    } catch (EBayResponseException e) {
                        removeNetworkTag(tag, e);
                        handler.onFailure(e);
                    }
                }

                @Override
                public void onFailure(EBayResponseException exception) {
                    removeNetworkTag(tag, exception);
                    handler.onFailure(exception);
                }
            }, NetworkManager.getInstance().getAuthorizationHeader(), tag);
        }

    }

    /**
     * Mirrors addFollowees but sends DELETE, uses the suffix "d", and does nothing without a
     * session.
     */
    public void deleteFollowees(String userId, final ProfileResponseHandler<EBayUserProfileList> handler) {
        if (getInstance().isLogged()) {
            final String url = "https://profile.classifieds.example/api/users/%userID%/followees/%targetID%/?sort=-priority,-followerCount".replace("%userID%", getInstance().getLoggedProfile().getId()).replace("%targetID%", userId);
            final String tag = NETWORKFLAG + (userId) + "d";
            networkTags.add(tag);
            NetworkManager.getInstance().delete(url, new ConnectionResponseHandler() {
                @Override
                public void onSuccess(ResponseBody responseBody) {
                    EBayProfileJSONParser parser = new EBayProfileJSONParser(EBayApplication.context);

                    try {
                        removeNetworkTag(tag, null);
                        handler.onSuccess(parser.parseUserProfileList(responseBody.byteStream(), null, EBayProfileJSONParser.JSONType.JSONArray, url));
                    } catch (EBayResponseException e) {
                        removeNetworkTag(tag, e);
                        handler.onFailure(e);
                    }
                }

                @Override
                public void onFailure(EBayResponseException exception) {
                    removeNetworkTag(tag, exception);
                    handler.onFailure(exception);
                }
            }, NetworkManager.getInstance().getAuthorizationHeader(), tag, null);
        }

    }

    /**
     * With no exception, the tag is removed. With an exception, the tag is kept if the first error
     * is NetworkRequestCancel or if the error list is empty. Any other failure, such as one whose
     * first error has a different code, removes it.
     */
    private void removeNetworkTag(String tag, EBayResponseException exception) {

        if (exception != null && ((exception.getResponseErrorList().size() > 0 && exception.getResponseErrorList().get(0).getErrorCode() == EBayAPIResponseError.Type.NetworkRequestCancel) || exception.getResponseErrorList().size() <= 0)) {
            return;
        }
        // ArrayList.remove drops the first equal entry and does nothing if the tag is absent.
        networkTags.remove(tag);
    }
}
