/*
 * Reads profile JSON responses with Gson into EBayProfile objects: either a list located by a root
 * key and an expected shape, or a single profile whose body may instead carry a server error
 * object. Both parse methods read the stream leniently and register the inner deserializer. That
 * deserializer copies known fields one by one, derives a small profile picture address from
 * userId, and collects one large image and the id of each cached ad through jsonImageParser.
 * Unexpected failures are wrapped by EBayResponseManager together with the result string, so they
 * reach callers as EBayResponseException.
 */
package com.ebay.kijiji.parser.profile;

import android.content.Context;

import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.model.profile.EBayUserProfileList;
import com.ebay.kijiji.network.error.EBayAPIResponseError;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @implNote To parse user Profile response from the platform
 */
public class EBayProfileJSONParser {

    private final Context mContext;

    /**
     * Shape expected at the root node; parseUserProfileList handles only JSONObject and JSONArray,
     * so for Integer or String no branch runs and the method returns null.
     */
    public enum JSONType {
        JSONObject, JSONArray, Integer, String
    }

    public EBayProfileJSONParser(Context context) {
        this.mContext = context;
    }

    public EBayUserProfileList parseUserProfileList(InputStream stream, String result) throws EBayResponseException {

        // The default call expects the profiles as an array under the "users" key, which also
        // makes it read the paging total.
        return parseUserProfileList(stream, "users", JSONType.JSONArray, result);
    }

    /**
     * Four cases combine a present or absent root key with an array or object shape; a single
     * object becomes a one-element list, so both shapes yield a list.
     */
    public EBayUserProfileList parseUserProfileList(InputStream stream, String rootnode, JSONType jsonType, String result) throws EBayResponseException {

        InputStreamReader inputStreamReader = new InputStreamReader(stream);
        JsonReader jsonReader = new JsonReader(inputStreamReader);

        // Lenient mode lets the reader accept JSON that strict parsing would reject.
        jsonReader.setLenient(true);

        // The adapter routes EBayProfile, and each element of EBayProfile[], through
        // EBayUserProfileDeserializer instead of reflective field mapping.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(EBayProfile.class, new EBayUserProfileDeserializer())
                .create();

        JsonParser jsonParser = new JsonParser();

        // jsonObject is set only in the two rooted branches, and later decides whether the paging
        // total is read.
        JsonObject jsonObject = null;

        ArrayList<EBayProfile> profileList = null;

        try {
            if (rootnode != null && jsonType.equals(JSONType.JSONArray)) {
                jsonObject = jsonParser.parse(jsonReader).getAsJsonObject();
                JsonArray jsonArray = jsonObject.getAsJsonArray(rootnode);
                profileList = new ArrayList<EBayProfile>(Arrays.asList(gson.fromJson(jsonArray, EBayProfile[].class)));

            } else if (rootnode != null && jsonType.equals(JSONType.JSONObject)) {
                jsonObject = jsonParser.parse(jsonReader).getAsJsonObject();
                JsonObject userJsonObject = jsonObject.getAsJsonObject(rootnode);
                // A single profile object under the root key is wrapped so the caller still gets a
                // list of one.
                profileList = new ArrayList<EBayProfile>(Arrays.asList(gson.fromJson(userJsonObject, EBayProfile.class)));

            } else if (rootnode == null && jsonType.equals(JSONType.JSONArray)) {
                JsonArray jsonArray = jsonParser.parse(jsonReader).getAsJsonArray();
                profileList = new ArrayList<EBayProfile>(Arrays.asList(gson.fromJson(jsonArray, EBayProfile[].class)));

            } else if (rootnode == null && jsonType.equals(JSONType.JSONObject)) {
                // The unrooted object goes into a local variable, leaving jsonObject null, so no
                // paging total is read for this shape.
                JsonObject userJsonObject = jsonParser.parse(jsonReader).getAsJsonObject();
                profileList = new ArrayList<EBayProfile>(Arrays.asList(gson.fromJson(userJsonObject, EBayProfile.class)));

            }

        } catch (Exception error) {
            // Any parse or shape error, such as a root that is not an object, is wrapped with the
            // result string for the caller.
            throw EBayResponseManager.getInstance().createParseDataResponseErrorConnectionException(error, result);
        }

        EBayUserProfileList usersProfile = new EBayUserProfileList();
        usersProfile.setProfilesList(profileList);

        if (jsonObject != null) {

            // A rooted response without a "paging" object or "numFound" is wrapped like the
            // errors above.
            try {
                JsonObject pagingObject = jsonObject.getAsJsonObject("paging");

                // An empty numFound leaves the total unset rather than failing.
                if (pagingObject.get("numFound").getAsString() != null && !pagingObject.get("numFound").getAsString().equals("")) {
                    // numFound arrives as a string, so "25" sets a total of 25; a non-numeric
                    // value is wrapped too.
                    usersProfile.setTotalNum(Integer.parseInt(pagingObject.get("numFound").getAsString()));

                }
            } catch (Exception error) {
                throw EBayResponseManager.getInstance().createParseDataResponseErrorConnectionException(error, result);
            }

        }

        // profileList stays null only when jsonType matched no branch, so those calls return null
        // rather than an empty list.
        if (profileList != null) {
            return usersProfile;

        } else {
            return null;
        }

    }

    /**
     * Reads one profile object. A top-level "error" key turns into a server error exception
     * instead of a profile.
     */
    public EBayProfile parseProfile(InputStream stream, String result) throws EBayResponseException {

        InputStreamReader inputStreamReader = new InputStreamReader(stream);
        JsonReader jsonReader = new JsonReader(inputStreamReader);

        jsonReader.setLenient(true);

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(EBayProfile.class, new EBayUserProfileDeserializer())
                .create();

        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject;
        try {
            jsonObject = jsonParser.parse(jsonReader).getAsJsonObject();

            if (jsonObject.get("error") != null) {
                // If the error object lacks field or message, get returns null and the call
                // throws; the generic catch below then reports it as a parse error.
                String field = jsonObject.getAsJsonObject("error").get("field").getAsString();
                String message = jsonObject.getAsJsonObject("error").get("message").getAsString();

                List<EBayAPIResponseError> apiResponseErrors = new ArrayList<EBayAPIResponseError>();

                // The single error carries the server's field as its title and the message as its
                // text, typed as a message from the server.
                EBayAPIResponseError apiError = new EBayAPIResponseError(EBayAPIResponseError.Type.ErrorMsgFromServer);
                apiError.setErrorTitle(field);
                apiError.setErrorMessage(message);

                apiResponseErrors.add(apiError);

                throw new EBayResponseException(apiResponseErrors);

            } else {
                EBayProfile profile = gson.fromJson(jsonObject, EBayProfile.class);

                return profile;
            }

        } catch (EBayResponseException error) {
            // Rethrown unchanged so the server error keeps its details instead of being rewrapped
            // by the generic catch below.
            throw error;
        } catch (Exception error) {
            throw EBayResponseManager.getInstance().createParseDataResponseErrorConnectionException(error, result);
        }
    }

    /**
     * Builds an EBayProfile by hand from a JSON object. Each known key is copied only when present
     * and not JSON null, so absent keys leave the model's defaults. The cast assumes an object; an
     * array or primitive throws ClassCastException, which the parse methods wrap as a parse error.
     */
    class EBayUserProfileDeserializer implements JsonDeserializer<EBayProfile> {

        public EBayProfile deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject networkUseReport = (JsonObject) json;

            EBayProfile profile = new EBayProfile();

            if (networkUseReport.has("address") && !networkUseReport.get("address").isJsonNull()) {
                profile.setFullAddress(networkUseReport.get("address").getAsString());
            }

            if (networkUseReport.has("alias") && !networkUseReport.get("alias").isJsonNull()) {
                profile.setAlias(networkUseReport.get("alias").getAsString());
            }

            if (networkUseReport.has("phone") && !networkUseReport.get("phone").isJsonNull()) {
                profile.setPhone(networkUseReport.get("phone").getAsString());
            }

            if (networkUseReport.has("nickname") && !networkUseReport.get("nickname").isJsonNull()) {
                profile.setNickname(networkUseReport.get("nickname").getAsString());
            }

            if (networkUseReport.has("tagline") && !networkUseReport.get("tagline").isJsonNull()) {
                profile.setTagline(networkUseReport.get("tagline").getAsString());
            }

            if (networkUseReport.has("userId") && !networkUseReport.get("userId").isJsonNull()) {
                profile.setId(networkUseReport.get("userId").getAsString());
                // The small profile picture address is built from the id just set, so it exists
                // only when userId is present.
                profile.setUserImagePic("https://profile.classifieds.example/api/users/" + profile.getId() + "/" + "files/profilePic/small");
            }

            if (networkUseReport.has("isFollowing") && !networkUseReport.get("isFollowing").isJsonNull()) {
                profile.setFollowing(networkUseReport.get("isFollowing").getAsBoolean());
            }

            if (networkUseReport.has("email") && !networkUseReport.get("email").isJsonNull()) {
                profile.setEmail(networkUseReport.get("email").getAsString());
            }

            if (networkUseReport.has("coverImageUrl") && !networkUseReport.get("coverImageUrl").isJsonNull()) {
                profile.setCoverImage(networkUseReport.get("coverImageUrl").getAsString());
            }

            if (networkUseReport.has("photoUrl") && !networkUseReport.get("photoUrl").isJsonNull()) {
                profile.setProfilePic(networkUseReport.get("photoUrl").getAsString());
            }

            if (networkUseReport.has("followerCount") && !networkUseReport.get("followerCount").isJsonNull()) {
                profile.setFollowerCount(networkUseReport.get("followerCount").getAsInt());
            }

            if (networkUseReport.has("followeeCount") && !networkUseReport.get("followeeCount").isJsonNull()) {
                profile.setFolloweeCount(networkUseReport.get("followeeCount").getAsInt());
            }

            if (networkUseReport.has("badgeTypes") && !networkUseReport.get("badgeTypes").isJsonNull()){

                if (networkUseReport.get("badgeTypes").isJsonArray()) {
                    JsonArray exclusiveBadgeArrayObject = networkUseReport.getAsJsonArray("badgeTypes");
                    if (!exclusiveBadgeArrayObject.isJsonNull()) {

                        // Every badge before the first EXCLUSIVE sets false, so
                        // ["TOP","EXCLUSIVE"] gives false and then true; an empty array never
                        // calls setExclusive.
                        for (int j = 0; j < exclusiveBadgeArrayObject.size(); j++) {
                            String string = exclusiveBadgeArrayObject.get(j).getAsString();

                            if (string != null && !string.equals("") && string.equals("EXCLUSIVE")){
                                profile.setExclusive(true);
                                // one EXCLUSIVE badge is enough; later badges must not reset it
                                break;
                            }else{
                                profile.setExclusive(false);
                            }

                        }

                    }
                }
            }

            // Both lists are set on the profile even when cachedAds is absent, so the profile gets
            // empty lists rather than none.
            ArrayList<String> imageList = new ArrayList<String>();
            ArrayList<String> adIdList = new ArrayList<>();
            String imageURL = null;

            if (networkUseReport.has("cachedAds") && !networkUseReport.get("cachedAds").isJsonNull() && networkUseReport.get("cachedAds").isJsonArray()) {

                JsonArray ads = networkUseReport.getAsJsonArray("cachedAds");

                // The image and the id of an ad are collected independently, so an ad without
                // pictures still adds its id. The two lists may then differ in length, and index i
                // of one need not match index i of the other.
                for (int i = 0; i < ads.size(); i++) {

                    if (!ads.isJsonNull() && ads.get(i).isJsonObject()) {
                        JsonObject adsObject = ads.get(i).getAsJsonObject();

                        if (!adsObject.isJsonNull() && adsObject.has("pictures") && adsObject.get("pictures").isJsonObject()) {

                            JsonObject pictureObject = adsObject.getAsJsonObject("pictures");

                            if (!pictureObject.isJsonNull() && pictureObject.has("picture")) {

                                if (pictureObject.get("picture").isJsonArray()) {
                                    JsonArray pictureArray = pictureObject.getAsJsonArray("picture");

                                    // Only the first picture of an ad is used.
                                    if (pictureArray != null && pictureArray.size() > 0) {

                                        JsonObject jsonObject = pictureArray.get(0).getAsJsonObject();

                                        // jsonImageParser returns null when no "large" link
                                        // exists, and that null is still added to imageList.
                                        imageURL = jsonImageParser(jsonObject, "large");
                                        imageList.add(imageURL);
                                    }

                                } else if (pictureObject.get("picture").isJsonObject()) {
                                    // "picture" may also be a single object rather than an array,
                                    // so it is read directly.
                                    JsonObject pictureJson = pictureObject.get("picture").getAsJsonObject();
                                    imageURL = jsonImageParser(pictureJson, "large");
                                    imageList.add(imageURL);
                                }

                            }
                        }

                        if (!adsObject.isJsonNull() && adsObject.has("id")) {
                            // getAsString turns a numeric id into its decimal text, so numeric and
                            // string ids end up in the same list.
                            adIdList.add(adsObject.get("id").getAsString());
                        }

                    }
                }

            }

            profile.setImageUrl(imageList);
            profile.setAdIds(adIdList);

            return profile;

        }

    }

    /**
     * Returns the href of the first entry in the "link" array whose rel equals relImage. For links
     * [{rel:"thumbnail"},{rel:"large",href:X}] and relImage "large" it returns X. It returns null
     * when there is no link array, no matching rel, or the match has no href.
     */
    public String jsonImageParser(JsonObject jsonObject, String relImage) {

        if (!jsonObject.isJsonNull() && jsonObject.has("link") && jsonObject.get("link").isJsonArray()) {
            JsonArray linkArray = jsonObject.getAsJsonArray("link");

            for (int j = 0; j < linkArray.size(); j++) {

                if (!linkArray.get(j).isJsonNull() && linkArray.get(j).isJsonObject()) {
                    JsonObject childLinkObj = linkArray.get(j).getAsJsonObject();

                    if (!childLinkObj.isJsonNull() && childLinkObj.has("rel") && childLinkObj.get("rel").getAsString() != null &&
                            childLinkObj.get("rel").getAsString().equals(relImage)) {

                        if (!childLinkObj.isJsonNull() && childLinkObj.has("href") && childLinkObj.get("href").getAsString() != null) {
                            String imageURL = childLinkObj.get("href").getAsString();
                            return imageURL;
                        }
                    }
                }
            }

        }
        return null;

    }

}
