/*
 * Holds the network endpoints as static strings. Most are built by joining a base domain with a
 * relative path that contains percent-delimited tokens such as %userId%, which callers must
 * replace before making a request. The authentication values are the only non-final fields, so
 * they can be reassigned at runtime, while every URL is fixed.
 */
package com.ebay.kijiji.network.url;

public class EBayURLSettings {

    //Authentication
    public static String AUTHENTICATION_BASE = "sV2Ru9N9uQY14R+AiNOpUA==";
    /**
     * These four, like the base value above them, are plain static fields rather than constants,
     * so any class can overwrite them and later readers see the new value.
     */
    public static String AUTHENTICATION_USERNAME = "2G9+bflyqNSiyU01sgRR5w==";
    public static String AUTHENTICATION_PASSWORD = "kGgwBmKG6i28Lq5eA6NE7F==";
    public static String KPI_AUTHENTICATION_USERNAME = "FtBgg1P+Pxa95EKoHv+gyA==";
    public static String KPI_AUTHENTICATION_PASSWORD = "95AnGevVJkFiW0cofZ2RDY==";
    /**
     * Because this is a compile-time constant, classes that read it keep the inlined value until
     * they are rebuilt.
     */
    public static final boolean useJSONAPI = false;

    public static final String COMMONAPISSL_DOMAIN = "https://api.marketplace.example/api/";
    public static final String KPI_DOMAIN = "https://app.marketplace.example/kpi/";
    public static final String KASHIER_DOMAIN = "https://app.marketplace.example/kashier/api/";
    /**
     * This is only an alias of the common domain, so both names always hold the same string.
     */
    public static final String SETTINGS_COMMON_API_SSL = COMMONAPISSL_DOMAIN;
    public static final String SETTINGS_PROFILE_BASE = "https://profile.marketplace.example/";
    public static final String SETTINGS_PROFILE = SETTINGS_PROFILE_BASE + "api/";
    /**
     * Uses a brace token, {category-id}, unlike the percent tokens elsewhere, so replacing percent
     * tokens does not touch it.
     */
    public static final String SETTINGS_CATEGORY_IMAGE_PATH = "https://info.marketplace.example/mobile/cat_images/{category-id}.jpg";

    /**
     * Ends with "?", so query parameters are appended directly without a separator.
     */
    public static final String SETTINGS_FEEDBACK_URL = "https://info.marketplace.example/mobile/feedback/index.html?";

    //AD
    public static final String API_GET_PROMO_TYPES = KPI_DOMAIN + "v1/apps/android/promote-types?categoryId=%categoryId%";
    public static final String API_GET_USER_ADS = COMMONAPISSL_DOMAIN + "users/%userId%/ads";
    public static final String API_GET_USER_WATCHED_ADS = COMMONAPISSL_DOMAIN + "users/%userId%/watchlist";
    /**
     * This constant and the next two hold identical strings, so only the calling code
     * distinguishes removing, adding or appending.
     */
    public static final String API_DELETE_USER_WATCHED_ADS = COMMONAPISSL_DOMAIN + "users/%userId%/watchlist/%adId%";
    public static final String API_ADD_USER_WATCHED_ADS = COMMONAPISSL_DOMAIN + "users/%userId%/watchlist/%adId%";
    public static final String API_APPEND_USER_WATCHED_ADS = COMMONAPISSL_DOMAIN + "users/%userId%/watchlist/%adId%";
    /**
     * Ends with a slash, so a following path segment can be concatenated directly.
     */
    public static final String API_AD_COUNT = COMMONAPISSL_DOMAIN + "counters/ads/vip/";
    public static final String API_GET_FEATURES = KASHIER_DOMAIN + "v1/features/ad/ios?categoryId=%categoryId%";

    /**
     * This URL and the next are written out in full with plain http on a separate host, so
     * changing the base domains does not affect them.
     */
    public static final String API_GET_REPORT_REASON = "http://api-legacy.marketplace.example/api/flags/ads/reasons";
    public static final String API_REPORT_AD = "http://api-legacy.marketplace.example/api/flags/ads/%adId%";

    /**
     * Three tokens must be replaced: %locationId%, %page% and %size%.
     */
    public static final String API_SEARCH_ADS = COMMONAPISSL_DOMAIN + "ads?locationId=%locationId%&page=%page%&size=%size%";
    public static final String API_USER_PROFILE = SETTINGS_PROFILE + "users/%userId%/profile";
    public static final String API_USER_PROFILE_PIC = SETTINGS_PROFILE + "users/%userId%/files/profilePic";
    public static final String API_USER_PROFILE_COVER = SETTINGS_PROFILE + "users/%userId%/files/coverImage";

    //Post Ad
    public static final String API_GET_CATEGORY_INFO = COMMONAPISSL_DOMAIN + "categories.json";
    public static final String API_GET_LOCATION_INFO = COMMONAPISSL_DOMAIN + "locations.json";
    public static final String API_POST_AD_METADATA = COMMONAPISSL_DOMAIN + "ads/metadata/%categoryId%";
    public static final String API_POST_AD = COMMONAPISSL_DOMAIN + "users/%userId%/ads";
    public static final String API_GET_AD_BY_ID = COMMONAPISSL_DOMAIN + "ads/%adId%";
    public static final String API_EXTEND_AD_BY_ID = COMMONAPISSL_DOMAIN + "ads/extend/%adId%";
    public static final String API_DELETE_AD_BY_ID = COMMONAPISSL_DOMAIN + "ads/%adId%";
    public static final String API_UPLOAD_IMAGE = COMMONAPISSL_DOMAIN + "pictures";

    public static final String API_SETTINGS_URL = "https://info.marketplace.example/mobile/apps/android/settings.xml";
    public static final String API_GET_ORDERS = KPI_DOMAIN + "v1/users/%userId%/promote-ads";
    public static final String API_STE_ORDER = KASHIER_DOMAIN + "v1/users/%userId%/set-order";
    /**
     * This group spells the token %userID% with a capital D, so a replacement looking for %userId%
     * leaves it unchanged. The host is also hard-coded instead of built from SETTINGS_PROFILE.
     */
    public static final String API_DELETE_FOLLOWEES = "https://profile.marketplace.example/api/users/%userID%/followees/%targetID%/?sort=-priority,-followerCount";
    /**
     * This is the same string as API_DELETE_FOLLOWEES.
     */
    public static final String API_POST_FOLLOWEES = "https://profile.marketplace.example/api/users/%userID%/followees/%targetID%/?sort=-priority,-followerCount";
    public static final String API_GET_FOLLOWERS = "https://profile.marketplace.example/api/users/%userID%/followers?sort=-priority,-followerCount";
    public static final String API_GET_FOLLOWEES = "https://profile.marketplace.example/api/users/%userID%/followees?sort=-priority,-followerCount";
    public static final String API_DISCOVER_USER = "https://profile.marketplace.example/api/users?sort=-priority,-followerCount";
    //For registration
    public static final String API_USER_REGISTER = COMMONAPISSL_DOMAIN + "users";
    /**
     * Credentials go into the query through the %username% and %password% tokens.
     * API_USER_NEW_LOGIN below is the same path without a query.
     */
    public static final String API_USER_LOGIN = COMMONAPISSL_DOMAIN + "users/login?username=%username%&password=%password%";
    public static final String API_USER_NEW_LOGIN = COMMONAPISSL_DOMAIN + "users/login";
    public static final String API_SENDNOTIFICATION = KPI_DOMAIN + "v1/notifications/notify-to-user";
    public static final String API_GCM = COMMONAPISSL_DOMAIN + "notifications";
    public static final String API_UPDATE_USER_DEVICE_ID = KPI_DOMAIN + "v1/users/%userId%/device/%deviceId%";
    /**
     * This is the same string as API_GCM.
     */
    public static final String API_UPDATE_USER_DEVICE_ID_BOLT = COMMONAPISSL_DOMAIN + "notifications";
    public static final String API_POSTMESSAGE = COMMONAPISSL_DOMAIN + "replies/reply-to-ad-conversation";
    public static final String API_CONVERSATIONS = COMMONAPISSL_DOMAIN + "users/%userId%/conversations";
    public static final String API_CONVERSATION = COMMONAPISSL_DOMAIN + "users/%userId%/conversations/%conversationId%";

    /**
     * Ends with "q=", so the search term is appended directly, e.g. adding "phone" gives
     * "...suggestions/categories?q=phone".
     */
    public static final String API_CATEGORY_SUGGESTION = COMMONAPISSL_DOMAIN + "suggestions/categories?q=";
    public static final String API_AD_SUGGESTION = COMMONAPISSL_DOMAIN + "suggestions/ads?q=";
    public static final String API_FEATURED_ADS = COMMONAPISSL_DOMAIN + "ads";
    public static final String API_GET_COUNTRY_SETTINGS = KPI_DOMAIN + "v1/apps/android/settings";
    public static final String API_GET_CUSTOM_CONTENT = KPI_DOMAIN + "v1/apps/android/custom-content";

    /**
     * The query is fixed when the constant is built, so any extra parameters must be appended with
     * "&".
     */
    public static final String API_GET_LOCATION_SEARCH = "https://api.foursquare.com/v2/venues/search?" +
            "client_id=YOUR_FOURSQUARE_CLIENT_ID&" +
            "client_secret=YOUR_FOURSQUARE_CLIENT_SECRET&" +
            "v=20140806&" +
            "m=foursquare";

    //Payment
    public static final String CREATE_AD_SUCCESS = "https://mobile-app.example/payment/success";
    public static final String CREATE_AD_FAIL = "https://mobile-app.example/payment/fail";

    //Helper
    public static final String DELAYURL = "https://www.deelay.me/22000/";

    //Setting
    public static final String SETTINGS_HELP_URL = "https://help.marketplace.example/";
    /**
     * The pages from here on are static informational pages on the public site rather than API
     * endpoints.
     */
    public static final String SETTINGS_PRIVACY_URL = "https://info.marketplace.example/mobile/sg_privacy.html";
    public static final String SETTINGS_TNC_URL = "https://info.marketplace.example/mobile/privacy/index.html";
    public static final String SETTINGS_REGISTRATION_URL = "https://www.marketplace.example/register.html";
    public static final String SETTINGS_FORGOT_PASSWORD_URL = "https://www.marketplace.example/forgotPassword.html";
}
