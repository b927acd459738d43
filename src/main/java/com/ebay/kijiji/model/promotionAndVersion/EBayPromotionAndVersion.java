/*
 * Serializable pair of one app version record and a list of promotions, so both can be passed or
 * serialized as one object; both fields stay null until set.
 */
package com.ebay.kijiji.model.promotionAndVersion;

import java.io.Serializable;
import java.util.ArrayList;

public class EBayPromotionAndVersion implements Serializable{

	private EBayAppVersion appVersion;
	private ArrayList<EBayPromotion> eBayPromotionList;

	public EBayAppVersion getEBayAppVersion() {
		return appVersion;
	}

	public void setEBayAppVersion(EBayAppVersion eBayAppVersion) {
		this.appVersion = eBayAppVersion;
	}

	/**
	 * Returns the stored list itself, so changes made through it show up in this object.
	 */
	public ArrayList<EBayPromotion> getEBayPromotionList() {
		return eBayPromotionList;
	}

	public void setEBayPromotionList(ArrayList<EBayPromotion> eBayPromotionList) {
		this.eBayPromotionList = eBayPromotionList;
	}

}
