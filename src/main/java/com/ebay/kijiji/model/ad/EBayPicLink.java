/*
 * Holds a picture link's rel and href, and rewrites picture URLs to a requested size suffix.
 */
package com.ebay.kijiji.model.ad;

public class EBayPicLink {
	/**
	 * Size codes used as suffixes by getPicURL; TEASER and NORMAL share 18.
	 */
	public static final int THUMBNAIL = 14;
	public static final int TEASER = 18;
	public static final int NORMAL = 18;
	public static final int LARGE = 19;
	public static final int EXTRA_LARGE = 20;
	

	private String rel;
	private String href;
	public String getRel() {
		return rel;
	}
	public void setRel(String rel) {
		this.rel = rel;
	}
	public String getHref() {
		return href;
	}
	public void setHref(String href) {
		this.href = href;
	}
	
	@Override
	public String toString() {
		return "EBayPicLink [rel=" + rel + ", href=" + href + "]";
	}
	
	/**
	 * Swaps a _14, _18, _19 or _20 suffix before .JPG or .jpg for the given type and always writes
	 * upper-case JPG; e.g. THUMBNAIL on "a_20.jpg" gives "a_14.JPG". Other URLs pass through
	 * unchanged, and a null URL throws.
	 */
	public static String getPicURL(int type, String originalURL){
		String url;
		url = originalURL.replace("_20.JPG", "_"+type+".JPG");
		url = url.replace("_19.JPG", "_"+type+".JPG");
		url = url.replace("_18.JPG", "_"+type+".JPG");
		url = url.replace("_18.JPG", "_"+type+".JPG");
		url = url.replace("_14.JPG", "_"+type+".JPG");
		
		url = url.replace("_20.jpg", "_"+type+".JPG");
		url = url.replace("_19.jpg", "_"+type+".JPG");
		url = url.replace("_18.jpg", "_"+type+".JPG");
		url = url.replace("_18.jpg", "_"+type+".JPG");
		url = url.replace("_14.jpg", "_"+type+".JPG");
		
		return url;
	}

}
