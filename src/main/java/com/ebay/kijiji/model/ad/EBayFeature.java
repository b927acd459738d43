/*
 * Describes a paid ad feature by name, display flag and start and end dates, with an enum of
 * feature kinds.
 */
package com.ebay.kijiji.model.ad;

import java.io.Serializable;
import java.util.Date;

public class EBayFeature implements Serializable {

	/**
	 * Each constant's toString returns an upper-case code such as "AD_URGENT", while name() still
	 * returns the constant name, so string conversion and name() differ.
	 */
	public enum FeatureAdType {
		urgentAd { public String toString() { return "AD_URGENT"; }},
		highlightAd { public String toString() { return "AD_HIGHLIGHT"; }},
		topAd { public String toString() { return "AD_GP_TOP_AD"; }},
		hpGalleryAd { public String toString() { return "AD_HP_GALLERY"; }};
	}
	
	private String featureName;
	/**
	 * A primitive, so it defaults to false until set.
	 */
	private boolean featureDisplay;
	private Date featureStartDate;
	private Date featureEndDate;
	
	public String getFeatureName() {
		return featureName;
	}
	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}
	
	public boolean getFeatureDisplay() {
		return featureDisplay;
	}
	public void setFeatureDisplay(boolean featureDisplay) {
		this.featureDisplay = featureDisplay;
	}
	
	public Date getFeatureStartDate() {
		return featureStartDate;
	}
	public void setFeatureStartDate(Date featureStartDate) {
		this.featureStartDate = featureStartDate;
	}
	
	public Date getFeatureEndDate() {
		return featureEndDate;
	}
	public void setFeatureEndDate(Date featureEndDate) {
		this.featureEndDate = featureEndDate;
	}
}
