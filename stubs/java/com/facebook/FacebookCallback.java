// Stand-in for the Facebook sign-in SDK: no such service here. What a sign-in ends in.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
