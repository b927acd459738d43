package com.ebay.kijiji.model.promotionAndVersion;

import java.io.Serializable;

/**
 * One promotion of the app settings feed: its space id, target URL and image URL.
 */
public class EBayPromotion implements Serializable {

	/**
	 * Each field stays null until the settings feed sets it; no constructor fills them.
	 */
	private String spaceId;
	private String url;
	private String imageURL;

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
}
