/*
 * Holds one purchasable feature option: its id, duration and price.
 */
package com.ebay.kijiji.model.ad;

import java.io.Serializable;

public class EBayFeatureOption implements Serializable {

	private String featureOptionId;
	/**
	 * Boxed types, so duration and price stay null until set and need a null check before
	 * unboxing.
	 */
	private Integer featureDuration;
	private Float featurePrice;
	
	public String getFeatureOptionId() {
		return featureOptionId;
	}
	public void setFeatureOptionId(String featureOptionId) {
		this.featureOptionId = featureOptionId;
	}
	
	public Integer getFeatureDuration() {
		return featureDuration;
	}
	public void setFeatureDuration(Integer featureDuration) {
		this.featureDuration = featureDuration;
	}
	
	public Float getFeaturePrice() {
		return featurePrice;
	}
	public void setFeaturePrice(Float featurePrice) {
		this.featurePrice = featurePrice;
	}
}
