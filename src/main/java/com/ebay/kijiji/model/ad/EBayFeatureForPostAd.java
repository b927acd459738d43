package com.ebay.kijiji.model.ad;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A feature that can be bought for an ad when it is posted (one feature group of the server), with
 * the options it is offered in.
 */
public class EBayFeatureForPostAd implements Serializable {

	private String featureName;
	/**
	 * Starts empty and has no setter, so it is never null; callers add options to the list that
	 * the getter returns.
	 */
	private ArrayList<EBayFeatureOption> featureOptionList = new ArrayList<EBayFeatureOption>();

	public String getFeatureName() {
		return featureName;
	}
	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

	public ArrayList<EBayFeatureOption> getFeatureOptionList() {
		return featureOptionList;
	}
}
