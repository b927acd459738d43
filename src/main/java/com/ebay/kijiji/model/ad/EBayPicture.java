package com.ebay.kijiji.model.ad;

import java.io.Serializable;

/**
 * One picture of an ad: the URL of each size the server links it in (by the link's rel). A size
 * the server does not link stays null.
 */
public class EBayPicture implements Serializable {

	/**
	 * Any size may be null when the server does not link it; toXML then writes no link for that
	 * size.
	 */
	private String thumbnail;
	private String teaser;
	private String normal;
	private String large;
	private String extraLarge;
	private String srpd;

	public String getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getTeaser() {
		return teaser;
	}
	public void setTeaser(String teaser) {
		this.teaser = teaser;
	}

	public String getNormal() {
		return normal;
	}
	public void setNormal(String normal) {
		this.normal = normal;
	}

	public String getLarge() {
		return large;
	}
	public void setLarge(String large) {
		this.large = large;
	}

	public String getExtraLarge() {
		return extraLarge;
	}
	public void setExtraLarge(String extraLarge) {
		this.extraLarge = extraLarge;
	}

	/**
	 * The name stays as SRPD here, but toXML links this size with rel "srpd".
	 */
	public String getSRPD() {
		return srpd;
	}
	public void setSRPD(String srpd) {
		this.srpd = srpd;
	}
}
