// Stand-in for the Facebook sign-in SDK: no such service here. A "me" request answers, on the main
// thread, the asked fields (id, name, email, picture as picture.data.url) of the local account that
// the token names; a token that is no longer the signed-in one gets no object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answer(), new GraphResponse());
            }
        });
    }

    private JSONObject answer() {
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return null;
        }
        JSONObject me = new JSONObject();
        // A field such as picture.type(large) is named by the part before its modifiers.
        for (String field : parameters.getString("fields", "id,name").split(",")) {
            String key = field.trim().split("[.{(]")[0];
            String value = "id".equals(key) ? accessToken.userId
                    : "email".equals(key) ? accessToken.email
                    : "name".equals(key) ? accessToken.name
                    : "picture".equals(key) ? accessToken.picture : null;
            if (value != null) {
                try {
                    me.put(key, "picture".equals(key) ? new JSONObject().put("data", new JSONObject().put("url", value)) : value);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return me;
    }
}
