// Stand-in for the Facebook sign-in SDK: no such service here. A token names the local account that
// LoginManager signed in (its id, email, name and picture URL, from the settings LoginManager reads).
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    final String userId;
    final String email;
    final String name;
    final String picture;

    public AccessToken(String token, String userId, String email, String name, String picture) {
        this.token = token;
        this.userId = userId;
        this.email = email;
        this.name = name;
        this.picture = picture;
    }

    public String getToken() {
        return token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
