/*
 * Groups network request tags under a random number fixed per instance, so one owner's requests
 * can be cancelled together through NetworkManager. addRequest records the suffixed tag,
 * removeRequest drops and cancels one, and removeAllRequest cancels every recorded tag then
 * empties the list.
 */
package com.ebay.kijiji.manager.apiRequest;

import android.content.Context;

import com.ebay.kijiji.network.NetworkManager;

import java.util.ArrayList;
import java.util.Random;

public class EBayAPIRequestManager {

    /**
     * Separator reserved for tags; stored tags do not currently include it.
     */
    private static final String TAG_SEPARATOR = "\u00f8";

    private int mRandomGroupTag;
    private ArrayList<String> mTags;
    private Context mContext;

    public EBayAPIRequestManager(Context context) {
        this.mContext = context;
        init();
    }

    private void init() {
        mTags = new ArrayList<String>();
        // Chosen once per instance; with suffix 42, tag "cat" is stored and cancelled as "cat42".
        mRandomGroupTag = new Random().nextInt();
    }

    public void addRequest(String requestTag) {
        synchronized (mTags) {
            mTags.add(requestTag + mRandomGroupTag);
        }
    }

    public void removeRequest(String requestTag) {
        synchronized (mTags) {
            mTags.remove(requestTag + mRandomGroupTag);
            NetworkManager.getInstance().cancelRequest(requestTag + mRandomGroupTag);
        }
    }

    public void removeAllRequest() {
        synchronized (mTags) {
            for (int i = 0; i < mTags.size(); i++) {
                if(mTags.get(i)!=null){
                    // Tags stored by addRequest all carry this suffix, so each passes this check.
                    if(mTags.get(i).endsWith(String.valueOf(mRandomGroupTag))){
                        NetworkManager.getInstance().cancelRequest(mTags.get(i));
                    }
                }
            }
            mTags.clear();
        }
    }

    public int getRequestNumer(){
        return mTags.size();
    }

    /**
     * Yields the same string addRequest stores, so it matches the tag that cancelRequest receives.
     */
    public String getAbsoluteRequestTag(String requestTag){
        return requestTag + mRandomGroupTag;
    }

}
