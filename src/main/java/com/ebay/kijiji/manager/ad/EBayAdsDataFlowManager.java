/*
 * Holds one shared in-memory list of ads. getInstance lazily creates an instance whose constructor
 * starts with an empty ArrayList. setAds either copies a LinkedList into a new ArrayList or stores
 * the given ArrayList by reference. getAds returns the stored list itself, so every caller reads
 * and changes the same list.
 */
package com.ebay.kijiji.manager.ad;

import android.content.Context;

import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.model.ad.EBayAd;

import java.util.ArrayList;
import java.util.LinkedList;

public class EBayAdsDataFlowManager {

    private static EBayAdsDataFlowManager mAdManager = null;

    public static synchronized EBayAdsDataFlowManager getInstance(){
        if (mAdManager== null) {
            mAdManager= new EBayAdsDataFlowManager();
        }
        return mAdManager;
    }
    public EBayAdsDataFlowManager() {
        super();
        init();
    }

    private void init(){
        mContext =  EBayApplication.context;
        ads = new ArrayList<EBayAd>();
    }

    private Context mContext;

    private ArrayList<EBayAd> ads;

    public void setAds(LinkedList<EBayAd> ads) {
        // convert the LinkedList to an ArrayList
        this.ads = new ArrayList<EBayAd>(ads);
    }

    public ArrayList<EBayAd> getAds() {
        return ads;
    }

    /**
     * Keeps the caller's list, so later changes the caller makes to it show through getAds.
     */
    public void setAds(ArrayList<EBayAd> ads) {
        this.ads = ads;
    }

}
