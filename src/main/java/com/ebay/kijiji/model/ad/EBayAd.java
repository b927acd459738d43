/*
 * Holds one ad's fields as parsed from the ads API and turns them back into an XML body with
 * toXML. A few values are derived rather than stored. The discount comes from the original price
 * and the amount, both kept as text and parsed on each call. The sold state lives only in the
 * title, so setSoldOut rewrites the title that toXML later sends. isJobAd asks the shared
 * EBayCategoryManager instance, and equals and hashCode use the id alone, so lists and sets treat
 * two copies of an ad with the same id as one.
 */
package com.ebay.kijiji.model.ad;

import android.text.TextUtils;

import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.model.location.EBayLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * An ad as the ads API gives it (see EBayAdParser). Ads are equal when their ids are equal.
 */
public class EBayAd implements Serializable {

	/**
	 * A sold ad carries SOLD in brackets or parentheses in its title, in any letter case, which is
	 * also how the message list tells a sold ad.
	 */
	private static final Pattern SOLD_MARK = Pattern.compile("\\s*[\\[(]SOLD[)\\]]", Pattern.CASE_INSENSITIVE);
	/**
	 * Appended by setSoldOut(true); it must stay in a form that SOLD_MARK matches, or isSoldOut
	 * would stay false after marking and a second call would append it again.
	 */
	private static final String SOLD_SUFFIX = " [SOLD]";

	/**
	 * The id alone decides equals and hashCode, and toXML writes it as the root element's id
	 * attribute.
	 */
	private String id;
	private String title;
	private String description;
	private String email;
	private String userId;
	private String userImage;
	private String posterContactName;
	private String phone;
	private String adType;

	/**
	 * Prices stay as server text; only hasDiscount and getDiscount parse amount and originalPrice,
	 * as doubles.
	 */
	private String amount;
	private String currencyISOCode;
	private String priceType;
	private String originalPrice;

	private String fullAddress;
	/**
	 * A coordinate of 0 counts as unset: toXML writes the address block only when fullAddress is
	 * set or a coordinate is non-zero.
	 */
	private double latitude;
	private double longitude;

	private Integer viewAdCount;
	private Date creationDatetime;
	private Date startDatetime;
	private Date endDatetime;
	private Date modificationDatetime;

	private EBayCategory category;
	private ArrayList<EBayLocation> locationList;
	private ArrayList<EBayPicture> pictureList;
	private ArrayList<EBayAdAttributeForDisplay> attributeList;
	private ArrayList<EBayFeature> featureList;
	private ArrayList<EBayFeatureForPostAd> featureForPostAdList;

	private String selfLink;
	private String selfUserLink;
	private String selfPublicWebsiteLink;

	private boolean favourite;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserImage() {
		return userImage;
	}
	public void setUserImage(String userImage) {
		this.userImage = userImage;
	}

	public void setPosterContactName(String posterContactName) {
		this.posterContactName = posterContactName;
	}

	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAdType() {
		return adType;
	}
	public void setAdType(String adType) {
		this.adType = adType;
	}

	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setCurrencyISOCode(String currencyISOCode) {
		this.currencyISOCode = currencyISOCode;
	}

	public String getPriceType() {
		return priceType;
	}
	public void setPriceType(String priceType) {
		this.priceType = priceType;
	}

	/**
	 * The price before a discount, when a collection gives one; the amount is then the discounted
	 * price.
	 */
	public String getOriginalPrice() {
		return originalPrice;
	}
	public void setOriginalPrice(String originalPrice) {
		this.originalPrice = originalPrice;
	}

	/**
	 * True when the original price and the amount are numbers and the original price is higher.
	 */
	public boolean hasDiscount() {
		try {
			// Both sides are parsed on every call; for example "100" against "80" gives true,
			// while equal prices, or a null on either side, give false.
			return Double.parseDouble(originalPrice) > Double.parseDouble(amount);
		} catch (Exception e) {
			// no original price, or a price that is not a number
			return false;
		}
	}

	/**
	 * The discount as the label shows it, in whole percent of the original price, for example
	 * "-20%" for 80 instead of 100; null without a discount.
	 */
	public String getDiscount() {
		if (!hasDiscount()) {
			return null;
		}
		double original = Double.parseDouble(originalPrice);
		// Rounded to the nearest whole percent: 100 against 66.5 gives 33.5, shown as -34%.
		long percent = Math.round((original - Double.parseDouble(amount)) * 100 / original);
		// The floor of 1 keeps a small real discount from showing as -0%: 300 against 299 gives
		// 0.33, which rounds to 0 and is shown as -1%.
		return "-" + Math.max(1, percent) + "%";
	}

	public String getFullAddress() {
		return fullAddress;
	}
	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Integer getViewAdCount() {
		return viewAdCount;
	}
	public void setViewAdCount(Integer viewAdCount) {
		this.viewAdCount = viewAdCount;
	}

	public void setCreationDatetime(Date creationDatetime) {
		this.creationDatetime = creationDatetime;
	}

	public Date getStartDatetime() {
		return startDatetime;
	}
	public void setStartDatetime(Date startDatetime) {
		this.startDatetime = startDatetime;
	}

	public void setEndDatetime(Date endDatetime) {
		this.endDatetime = endDatetime;
	}

	public Date getModificationDatetime() {
		return modificationDatetime;
	}

	public EBayCategory getCategory() {
		return category;
	}
	public void setCategory(EBayCategory category) {
		this.category = category;
	}

	/**
	 * True when the ad's category is a job category or lies under one.
	 */
	public boolean isJobAd() {
		// A null category gives false before the category manager is asked.
		return category != null && EBayCategoryManager.getInstance().isJobCategory(category.getId());
	}

	public ArrayList<EBayLocation> getLocationList() {
		return locationList;
	}
	public void setLocationList(ArrayList<EBayLocation> locationList) {
		this.locationList = locationList;
	}

	public ArrayList<EBayPicture> getPictureList() {
		return pictureList;
	}
	public void setPictureList(ArrayList<EBayPicture> pictureList) {
		this.pictureList = pictureList;
	}

	public ArrayList<EBayAdAttributeForDisplay> getAttributeList() {
		return attributeList;
	}
	public void setAttributeList(ArrayList<EBayAdAttributeForDisplay> attributeList) {
		this.attributeList = attributeList;
	}

	public void setFeatureList(ArrayList<EBayFeature> featureList) {
		this.featureList = featureList;
	}

	/**
	 * True when one of the ad's active features is of the given type (its name is the type's
	 * server code).
	 */
	public boolean hasFeature(EBayFeature.FeatureAdType type) {
		// A null feature list means the ad has no features, so every type gives false.
		if (featureList != null) {
			for (EBayFeature feature : featureList) {
				if (type.toString().equals(feature.getFeatureName())) {
					return true;
				}
			}
		}
		return false;
	}

	public void setFeatureForPostAdList(ArrayList<EBayFeatureForPostAd> featureForPostAdList) {
		this.featureForPostAdList = featureForPostAdList;
	}

	public void setSelfLink(String selfLink) {
		this.selfLink = selfLink;
	}

	public void setSelfUserLink(String selfUserLink) {
		this.selfUserLink = selfUserLink;
	}

	public String getSelfPublicWebsiteLink() {
		return selfPublicWebsiteLink;
	}
	public void setSelfPublicWebsiteLink(String selfPublicWebsiteLink) {
		this.selfPublicWebsiteLink = selfPublicWebsiteLink;
	}

	/**
	 * Whether the signed-in user watches the ad; the lists set it from the watch list.
	 */
	public boolean getFavourite() {
		return favourite;
	}
	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public boolean isSoldOut() {
		// Uses find rather than matches, so the mark may sit anywhere in the title, as in "Bike
		// (sold) cheap".
		return title != null && SOLD_MARK.matcher(title).find();
	}

	/**
	 * Marks the ad sold by adding " [SOLD]" to its title, or available by taking every SOLD mark
	 * out of it; toXML then sends the changed title.
	 */
	public void setSoldOut(boolean soldOut) {
		// Returning early keeps repeated calls from stacking suffixes. It also keeps a null title,
		// which never counts as sold, away from the matcher when clearing.
		if (soldOut == isSoldOut()) {
			return;
		}
		// Clearing removes every mark together with the spaces before it: "Bike [SOLD] (sold)"
		// becomes "Bike". Marking a null title gives just " [SOLD]".
		title = soldOut ? (title == null ? "" : title) + SOLD_SUFFIX : SOLD_MARK.matcher(title).replaceAll("");
	}

	/**
	 * The ad as the ads API takes it in a PUT, in the elements and namespaces EBayAdParser reads.
	 * Null fields are left out.
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<ad:ad xmlns:ad=\"http://www.ebayclassifiedsgroup.com/schema/ad/v1\"");
		sb.append(" xmlns:types=\"http://www.ebayclassifiedsgroup.com/schema/types/v1\"");
		sb.append(" xmlns:cat=\"http://www.ebayclassifiedsgroup.com/schema/category/v1\"");
		sb.append(" xmlns:loc=\"http://www.ebayclassifiedsgroup.com/schema/location/v1\"");
		sb.append(" xmlns:attr=\"http://www.ebayclassifiedsgroup.com/schema/attribute/v1\"");
		sb.append(" xmlns:pic=\"http://www.ebayclassifiedsgroup.com/schema/picture/v1\"");
		// Values go through TextUtils.htmlEncode so that quotes, ampersands and angle brackets in
		// them cannot break the markup.
		if (id != null) {
			sb.append(" id=\"").append(TextUtils.htmlEncode(id)).append("\"");
		}
		sb.append(">");
		appendElement(sb, "ad:email", email);
		// The category is sent only as an id attribute, and only when both the category and its id
		// are set.
		if (category != null && category.getId() != null) {
			sb.append("<cat:category id=\"").append(TextUtils.htmlEncode(category.getId())).append("\"/>");
		}
		if (adType != null) {
			sb.append("<ad:ad-type>");
			appendElement(sb, "types:value", adType);
			sb.append("</ad:ad-type>");
		}
		appendElement(sb, "ad:title", title);
		appendElement(sb, "ad:description", description);
		// The price block opens if any of its three parts is set; inside it, each part is still
		// left out on its own when null.
		if (priceType != null || amount != null || currencyISOCode != null) {
			sb.append("<ad:price>");
			if (currencyISOCode != null) {
				sb.append("<types:currency-iso-code>");
				appendElement(sb, "types:value", currencyISOCode);
				sb.append("</types:currency-iso-code>");
			}
			appendElement(sb, "types:amount", amount);
			if (priceType != null) {
				sb.append("<types:price-type>");
				appendElement(sb, "types:value", priceType);
				sb.append("</types:price-type>");
			}
			sb.append("</ad:price>");
		}
		// Once the block is written, both coordinates always are, so an ad with only an address
		// sends latitude and longitude as 0.0.
		if (fullAddress != null || latitude != 0 || longitude != 0) {
			sb.append("<ad:ad-address>");
			appendElement(sb, "types:full-address", fullAddress);
			appendElement(sb, "types:latitude", String.valueOf(latitude));
			appendElement(sb, "types:longitude", String.valueOf(longitude));
			sb.append("</ad:ad-address>");
		}
		appendElement(sb, "ad:phone", phone);
		appendElement(sb, "ad:poster-contact-name", posterContactName);
		// An empty list writes nothing, the same as null, so no empty locations element is sent.
		if (locationList != null && locationList.size() > 0) {
			sb.append("<loc:locations>");
			for (EBayLocation location : locationList) {
				sb.append("<loc:location id=\"").append(TextUtils.htmlEncode(String.valueOf(location.getId()))).append("\"/>");
			}
			sb.append("</loc:locations>");
		}
		if (attributeList != null && attributeList.size() > 0) {
			sb.append("<attr:attributes>");
			for (EBayAdAttributeForDisplay attribute : attributeList) {
				// encode writes a null name or label as an empty attribute, so every attribute tag
				// carries the same attributes.
				sb.append("<attr:attribute name=\"").append(encode(attribute.getName()));
				sb.append("\" localized-label=\"").append(encode(attribute.getLocalizedLabel())).append("\">");
				sb.append("<attr:value localized-label=\"").append(encode(attribute.getLocalizedValue())).append("\">");
				// The search value appears twice: as the text of attr:value, empty when null, and
				// as its own attr:search-value element, which appendElement leaves out when null.
				sb.append(encode(attribute.getSearchValue())).append("</attr:value>");
				appendElement(sb, "attr:search-value", attribute.getSearchValue());
				sb.append("</attr:attribute>");
			}
			sb.append("</attr:attributes>");
		}
		if (pictureList != null && pictureList.size() > 0) {
			sb.append("<pic:pictures>");
			for (EBayPicture picture : pictureList) {
				sb.append("<pic:picture>");
				// Each size is linked only when the picture has a URL for it; the rel names are
				// constants, so only the href needs encoding.
				appendLink(sb, "thumbnail", picture.getThumbnail());
				appendLink(sb, "teaser", picture.getTeaser());
				appendLink(sb, "normal", picture.getNormal());
				appendLink(sb, "large", picture.getLarge());
				appendLink(sb, "extraLarge", picture.getExtraLarge());
				appendLink(sb, "srpd", picture.getSRPD());
				sb.append("</pic:picture>");
			}
			sb.append("</pic:pictures>");
		}
		sb.append("</ad:ad>");
		return sb.toString();
	}

	private static String encode(String value) {
		// Null becomes the empty string, for attribute values that must be present.
		return value == null ? "" : TextUtils.htmlEncode(value);
	}

	private static void appendElement(StringBuilder sb, String name, String value) {
		// A null value drops the whole element, while an empty string still writes an empty
		// element.
		if (value != null) {
			sb.append("<").append(name).append(">").append(TextUtils.htmlEncode(value)).append("</").append(name).append(">");
		}
	}

	private static void appendLink(StringBuilder sb, String rel, String href) {
		if (href != null) {
			sb.append("<pic:link rel=\"").append(rel).append("\" href=\"").append(TextUtils.htmlEncode(href)).append("\"/>");
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof EBayAd)) {
			return false;
		}
		// An ad without an id equals only itself, which the identity check above covers; two ads
		// without ids are never equal.
		return id != null && id.equals(((EBayAd) obj).id);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: ads with the same id hash alike, and ads without an id all share
		// 0.
		return id == null ? 0 : id.hashCode();
	}
}
