// Stand-in for the Facebook sign-in SDK: no such service here. Signs in the local account named by
// the system properties stub.facebook.email, stub.facebook.name and stub.facebook.picture (the URL
// of its picture, if it has one; a fresh token each time); with
// no email set the sign-in is cancelled. The outcome reaches the registered FacebookCallback on the
// main thread through its CallbackManager, as the SDK's sign-in screen result would. logOut clears
// the signed-in account.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static LoginManager instance;

    private CallbackManager callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (resultCode == Activity.RESULT_OK && accessToken != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String email = System.getProperty("stub.facebook.email");
        final int resultCode;
        if (email != null && !email.isEmpty()) {
            // The account id follows from the email, so one account keeps one id across sign-ins.
            AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString(),
                    UUID.nameUUIDFromBytes(email.getBytes()).toString(), email, System.getProperty("stub.facebook.name"),
                    System.getProperty("stub.facebook.picture")));
            resultCode = Activity.RESULT_OK;
        } else {
            resultCode = Activity.RESULT_CANCELED;
        }
        final CallbackManager manager = callbackManager;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (manager != null) {
                    manager.onActivityResult(LOGIN_REQUEST_CODE, resultCode, null);
                }
            }
        });
    }

    /**
     * Clears only the token, while the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
