/*
 * Holds the in-progress state of an ad being posted or edited, shared across screens through the
 * lazily created instance that getInstance returns. Five core attributes (category, title,
 * description, amount, full address) are created by initCoreAttributes and sit in a map that every
 * name lookup checks before it walks the category metadata tree. setAd copies an existing ad into
 * those attributes, toXML turns the collected values into the ad XML document, and getCD gathers
 * custom dimensions. initCoreAttributes must run after construction or reset and before setAd or
 * toXML, because the map is emptied and those methods dereference its entries.
 */
package com.ebay.kijiji.activity.postad;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.analytics.GACustomDimension;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.ad.EBayUploadManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.location.EBayLocationManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.ad.EBayAdAttribute;
import com.ebay.kijiji.model.ad.EBayAdAttributeGroup;
import com.ebay.kijiji.model.ad.EBayPicLink;
import com.ebay.kijiji.model.ad.EBayPicture;
import com.ebay.kijiji.model.location.EBayLocation;
import com.ebay.kijiji.utils.MemoryUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PostAdSession implements Serializable {
	/**
	 * Gates all the timing methods; it is set only by startTimeTracking and cleared by
	 * endTimeTracking and reset.
	 */
	boolean session = false;

	/**
	 * The shared instance; toXML and initCoreAttributes read from it through getInstance rather
	 * than from this.
	 */
	private static PostAdSession mSession;
	private ArrayList<String> mPictures;
	private EBayAd mAd;
	private EBayAdAttributeGroup mMetadata;
	private HashMap<String, EBayAdAttribute> mCoreAttributes;
	private HashMap<String, String> mErrorMessages;
	private String locationId;
	private boolean editMode;
	/**
	 * Maps a picture URI to its source string; getCD counts only the values "album" and "camera".
	 */
	private HashMap<String, String> mImageSources;
	/**
	 * Start times in milliseconds since the epoch, set by the matching begin methods; reset does
	 * not clear them.
	 */
	private long beginFormToSuccessTime;
	private long beginPhotoToFormTime;
	private long beginPhotoToSuccessTime;
	/**
	 * Number of validation errors, reported in the bounce label; zeroed by reset.
	 */
	private int validationCount;

	public synchronized static PostAdSession getInstance() {
		// The method is synchronized, so two threads calling it at once create only one instance;
		// the public constructor can still create others.
		if (mSession == null) {
			mSession = new PostAdSession();
		}
		return mSession;
	}

	/**
	 * Does not touch locationId, editMode, the error messages or the timing start times. The
	 * core-attribute map comes back empty, so initCoreAttributes is needed again before
	 * getCoreAttribute returns anything.
	 */
	public void reset() {
		mPictures = new ArrayList<String>();
		mImageSources = new HashMap<String, String>();
		mAd = null;
		mMetadata = null;
		mCoreAttributes = new HashMap<String, EBayAdAttribute>();
		session = false;
		validationCount = 0;
	}

	public PostAdSession() {
		init();
	}

	private void init() {
		reset();
	}

	public ArrayList<String> getPictures() {
		// A null list passed to setPictures is replaced here, so callers of this getter never see
		// null.
		if (mPictures == null) {
			mPictures = new ArrayList<String>();
		}
		return mPictures;
	}

	public void setPictures(ArrayList<String> mPictures) {
		this.mPictures = mPictures;
	}

	public EBayAd getAd() {
		return mAd;
	}

	/**
	 * Requires initCoreAttributes to have run and the ad, its category and its picture list to be
	 * non-null, otherwise a NullPointerException is thrown. The pictures are appended to the
	 * current list, so anything already in it is kept in front of the ad's own pictures.
	 */
	public void setAd(EBayAd mAd) {
		this.mAd = mAd;
		getCoreAttribute("types:amount").setValue(mAd.getAmount());
		getCoreAttribute("ad:title").setValue(mAd.getTitle());
		getCoreAttribute("ad:description").setValue(mAd.getDescription());
		
		getCoreAttribute("types:full-address").setValue(mAd.getFullAddress());
		mCoreAttributes.get("types:full-address").setDisplayText(mAd.getFullAddress());
		
		// Only the first location of the ad is kept; an ad with no locations leaves the previous
		// locationId in place.
		if(mAd.getLocationList() != null && mAd.getLocationList().size() > 0){
			setLocationId(mAd.getLocationList().get(0).getId());
		}
				
		getCoreAttribute("hardcode:category").setValue(mAd.getCategory().getId());
		getCoreAttribute("hardcode:category").setDisplayText(mAd.getCategory().getLocalizedName());
		for(EBayPicture picture : mAd.getPictureList()){
			// The normal-size URL of each picture is what later goes into the picture list that
			// toXML uploads.
			mPictures.add(picture.getNormal());
		}
	}

	public EBayAdAttributeGroup getMetadata() {
		return mMetadata;
	}

	/**
	 * Only the group is stored; the flag is not read.
	 */
	public void setMetadata(EBayAdAttributeGroup mMetadata, boolean full) {
		this.mMetadata = mMetadata;
	}

	public EBayAdAttribute getCoreAttribute(String name) {
		// Returns null for any name not created by initCoreAttributes, and always null right after
		// reset.
		return mCoreAttributes.get(name);
	}

	public boolean isCoreAttribute(String name) {
		return mCoreAttributes.containsKey(name);
	}

	public void initCoreAttributes() {
		// The first argument of each attribute is a localized hint; the third marks it required or
		// optional, and only the amount is optional.
		mCoreAttributes.put("hardcode:category", new EBayAdAttribute(
				EBayApplication.context.getResources().getString(
						R.string.PostAdCategoryHint), "hardcode:category",
				"required", "ENUM"));
		mCoreAttributes.put("ad:title", new EBayAdAttribute(
				EBayApplication.context.getResources().getString(
						R.string.PostAdTitleHint), "ad:title", "required",
				"STRING"));
		mCoreAttributes.put("ad:description", new EBayAdAttribute(
				EBayApplication.context
						.getString(R.string.PostAdDescriptionHint),
				"ad:description", "required", "STRING"));
		mCoreAttributes.put("types:amount", new EBayAdAttribute(
				EBayApplication.context.getString(R.string.PostAdPriceHint),
				"types:amount", "optional", "STRING"));
		mCoreAttributes.put("types:full-address", new EBayAdAttribute(EBayApplication.context.getString(R.string.PostAdPlaceHint),
				"types:full-address", "required", "STRING"));
		// For a new ad (no ad loaded in the shared instance), a previously saved location and
		// address prefill the address field and the location id; both entries must be present.
		if(MemoryUtils.getObjectData("POSTAD_ADDRESS") != null && MemoryUtils.getObjectData("POSTAD_LOCATION") != null
				&& PostAdSession.getInstance().getAd() == null){
			setLocationId(((EBayLocation)MemoryUtils.getObjectData("POSTAD_LOCATION")).getId());
			EBayLocation result = (EBayLocation)MemoryUtils.getObjectData("POSTAD_ADDRESS");
			mCoreAttributes.get("types:full-address").setValue(result.getLocalizedName());
			mCoreAttributes.get("types:full-address").setDisplayText(result.getLocalizedName());
		}
	}

	public String toString() {
		// Builds one " [label] value" entry per core attribute in HashMap order, which is
		// unspecified; an empty map gives "".
		String result = "";
		Set<String> keys = mCoreAttributes.keySet();
		for (String key : keys) {
			result += " [" + mCoreAttributes.get(key).getLocalizedLabel()
					+ "] " + mCoreAttributes.get(key).getValue() + "  \r\n ";
		}
		return result;
	}

	public HashMap<String, String> getErrorMessages() {
		return mErrorMessages;
	}

	public void setErrorMessages(HashMap<String, String> mErrorMessages) {
		this.mErrorMessages = mErrorMessages;
	}

	public void setAttributeValueByName(String attrName, String attrValue) {
		// Core and metadata attributes are both updated, so a name present in each gets the same
		// value in both places.
		if (mCoreAttributes != null && mCoreAttributes.containsKey(attrName)) {
			mCoreAttributes.get(attrName).setValue(attrValue);
		}
		if (mMetadata != null) {
			// Unlike the lookup methods, this does not stop at the first hit: every leaf with the
			// name, at any depth, gets the value. Groups themselves are never matched by name, and
			// groups with a null or empty list are skipped.
			for (int i = 0; i < mMetadata.getAttributeList().size(); i++) {
				EBayAdAttribute attribute = mMetadata.getAttributeList().get(i);
				if (attribute instanceof EBayAdAttributeGroup) {
					EBayAdAttributeGroup attributeGroup = (EBayAdAttributeGroup) attribute;
					if (attributeGroup != null
							&& attributeGroup.getAttributeList() != null
							&& attributeGroup.getAttributeList().size() > 0) {
						setChildAttributeValueByName(
								attributeGroup.getAttributeList(), attrName,
								attrValue);
					}
				} else {
					if (attrName.equals(attribute.getName())) {
						attribute.setValue(attrValue);
					}
				}
			}
		}
	}

	/**
	 * Recursive depth-first helper for setAttributeValueByName with the same rule: all matching
	 * leaves are set.
	 */
	private void setChildAttributeValueByName(List<EBayAdAttribute> list,
			String attrName, String attrValue) {
		for (int i = 0; i < list.size(); i++) {
			EBayAdAttribute attribute = list.get(i);
			if (attribute instanceof EBayAdAttributeGroup) {
				EBayAdAttributeGroup attributeGroup = (EBayAdAttributeGroup) attribute;
				if (attributeGroup != null
						&& attributeGroup.getAttributeList() != null
						&& attributeGroup.getAttributeList().size() > 0) {
					setChildAttributeValueByName(
							attributeGroup.getAttributeList(), attrName,
							attrValue);
				}
			} else {
				if (attrName.equals(attribute.getName())) {
					attribute.setValue(attrValue);
				}
			}
		}
	}

	public EBayAdAttribute getAttributeByName(String attrName) {
		// Core attributes come first, so a metadata attribute sharing a core name, such as
		// "types:amount", is never returned from here.
		if (mCoreAttributes.containsKey(attrName)) {
			return mCoreAttributes.get(attrName);
		}
		if (mMetadata != null) {
			return getAttributeByName(mMetadata.getAttributeList(), attrName);
		} 
		return null;
	}
	
	/**
	 * Depth-first search that returns the first leaf whose name matches; a group is searched but
	 * never returned itself, and null comes back when nothing matches.
	 */
	public EBayAdAttribute getAttributeByName(List<EBayAdAttribute> list,
			String attrName) {
		EBayAdAttribute attributeReq = null;
		for (int i = 0; i < list.size(); i++) {
			EBayAdAttribute attribute = list.get(i);
			if (attribute instanceof EBayAdAttributeGroup) {
				EBayAdAttributeGroup attributeGroup = (EBayAdAttributeGroup) attribute;
				if (attributeGroup != null
						&& attributeGroup.getAttributeList() != null
						&& attributeGroup.getAttributeList().size() > 0) {
					attributeReq = getAttributeByName(
							attributeGroup.getAttributeList(), attrName);
					// A null result from a subgroup means no match there, so the scan moves on to
					// the next entry instead of returning.
					if (attributeReq != null) {
						return attributeReq;
					}
				}
			} else {
				if (attrName.equals(attribute.getName())) {
					attributeReq = attribute;
					return attributeReq;
				}
			}
		}
		return null;
	}
	
	/**
	 * Looks in the metadata only. The core attributes are ignored, and the metadata must not be
	 * null. The scan stops at the first top-level entry that yields a match.
	 */
	public EBayAdAttribute getParentAttribute(String attrName) {
		EBayAdAttribute attribute = null;
		// The attribute == null test in the loop condition is what ends the scan once a match is
		// found, so later entries with the same name are never seen.
		for (int i = 0; attribute == null && i < mMetadata.getAttributeList().size(); i++) {
			EBayAdAttribute eBayAdAttribute = mMetadata.getAttributeList().get(i);
			if (eBayAdAttribute instanceof EBayAdAttributeGroup) {
				EBayAdAttributeGroup attributeGroup = (EBayAdAttributeGroup) eBayAdAttribute;
				if (attributeGroup != null
						&& attributeGroup.getAttributeList() != null
						&& attributeGroup.getAttributeList().size() > 0) {
					attribute = getChildAttribute(
							attributeGroup.getAttributeList(), attrName);
				}
			} else {
				if (attrName.equals(eBayAdAttribute.getName())) {
					attribute = eBayAdAttribute;
				}
			}
		}
		return attribute;
	}
	
	/**
	 * Like getParentAttribute, this stops at the first entry that yields a match.
	 */
	private EBayAdAttribute getChildAttribute(List<EBayAdAttribute> list,
			String attrName) {
		EBayAdAttribute attribute = null;
		// The recursive result is assigned straight to the loop variable, so a match found inside
		// a nested group also ends the scan at this level.
		for (int i = 0; attribute == null && i < list.size(); i++) {
			EBayAdAttribute eBayAdAttribute = list.get(i);
			if (eBayAdAttribute instanceof EBayAdAttributeGroup) {
				EBayAdAttributeGroup attributeGroup = (EBayAdAttributeGroup) eBayAdAttribute;
				if (attributeGroup != null
						&& attributeGroup.getAttributeList() != null
						&& attributeGroup.getAttributeList().size() > 0) {
					attribute = getChildAttribute(
							attributeGroup.getAttributeList(), attrName);
				}
			} else {
				if (attrName.equals(eBayAdAttribute.getName())) {
					attribute = eBayAdAttribute;
				}
			}
		}
		return attribute;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	/** Splits any "]]>" in the value so it cannot close the CDATA section early. */
	private static String escapeCData(String value) {
		// Example: "a]]>b" becomes "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b". A
		// null value passes through as null.
		if (value == null) {
			return null;
		}
		return value.replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * Requires metadata, a logged-in profile and the category core attribute to be present,
	 * otherwise a NullPointerException is thrown. The element order is root with namespaces,
	 * email, category, metadata entries, price, title, description, address, location, pictures.
	 * The finished document is logged at debug level and returned.
	 */
	public String toXML() {
		String locationId = getInstance().getLocationId();
		EBayAdAttributeGroup ad_metadata = getInstance().getMetadata();
		ArrayList<String> images = getInstance().getPictures();
		String categoryId = getInstance().getCoreAttribute("hardcode:category")
				.getValue();
		String userEmail = EBayProfileManager.getInstance().getLoggedProfile()
				.getEmail();
		StringBuilder sb = new StringBuilder();
		String parameterName = "";

		sb.append("<ad:ad locale=\"en_SG\" version=\"1.12\"");
		sb.append(" xmlns:types=\"http://www.ebayclassifiedsgroup.com/schema/types/v1\"");
		sb.append(" xmlns:cat=\"http://www.ebayclassifiedsgroup.com/schema/category/v1\"");
		sb.append(" xmlns:loc=\"http://www.ebayclassifiedsgroup.com/schema/location/v1\"");
		sb.append(" xmlns:ad=\"http://www.ebayclassifiedsgroup.com/schema/ad/v1\"");
		sb.append(" xmlns:attr=\"http://www.ebayclassifiedsgroup.com/schema/attribute/v1\"");
		sb.append(" xmlns:pic=\"http://www.ebayclassifiedsgroup.com/schema/picture/v1\"");
		sb.append(" xmlns:user=\"http://www.ebayclassifiedsgroup.com/schema/user/v1\"");
		sb.append(" xmlns:rate=\"http://www.ebayclassifiedsgroup.com/schema/rate/v1\"");
		sb.append(" xmlns:reply=\"http://www.ebayclassifiedsgroup.com/schema/reply/v1\"");
		sb.append(" xmlns:feed=\"http://www.ebayclassifiedsgroup.com/schema/feed/v1\"");
		sb.append(" xmlns:ns11=\"http://www.ebayclassifiedsgroup.com/schema/partner/v1\"");
		sb.append(" xmlns:ns12=\"http://www.ebayclassifiedsgroup.com/schema/profile/v1\" >");
		sb.append("<ad:email>").append(userEmail).append("</ad:email>");
		sb.append("<cat:category id=\"").append(categoryId).append("\"/>");
		// The group named "attr:attributes" is flattened one level: only its direct children are
		// written, each as a named attr:attribute, and children with null or empty values are
		// dropped. Any other top-level entry becomes an element named after the attribute, holding
		// its non-empty value as CDATA.
		for (EBayAdAttribute ea : ad_metadata.getAttributeList()) {
			parameterName = ea.getName();
			if ("attr:attributes".equals(parameterName)) {
				EBayAdAttributeGroup attributes = (EBayAdAttributeGroup) ea;
				// The wrapper is written whenever the group has children, so it can come out empty
				// when every child value is blank.
				if (attributes.getAttributeList().size() > 0) {
					sb.append("<attr:attributes>");
					for (EBayAdAttribute ea2 : attributes.getAttributeList()) {
						if (ea2.getValue() != null
								&& !"".equals(ea2.getValue())) {
							sb.append("<attr:attribute name=\"");
							sb.append(ea2.getName());
							sb.append("\">");
							sb.append("<attr:value><![CDATA[");
							sb.append(escapeCData(ea2.getValue()));
							sb.append("]]>");
							sb.append("</attr:value>");
							sb.append("</attr:attribute>");
						}
					}
					sb.append("</attr:attributes>");
				}
			} else {
				if (ea.getValue() != null && !ea.getValue().isEmpty()) {
					sb.append("<").append(parameterName).append(">");
					sb.append("<![CDATA[").append(escapeCData(ea.getValue())).append("]]>");
					sb.append("</").append(parameterName).append(">");
				}
			}
		}

		EBayAdAttribute amountAttribute = getAttributeByName("types:amount");
		String amountSting = null;

		StringBuilder price = new StringBuilder();
		price.append("<ad:price>");
		boolean amountNormal = false;

		if (amountAttribute != null) {
			amountNormal = true;
			try {
				// The currency string is removed before parsing. Examples: a result of "0" gives
				// FREE and "150" gives SPECIFIED_AMOUNT with amount 150; "007" gives amount 7.
				// "1.5", "abc" or a null value throws, which lands in the catch and gives
				// PLEASE_CONTACT.
				int amount = Integer.valueOf(amountAttribute.getValue().replace(
						EBayApplication.context
								.getString(R.string.Currency), ""));

				if (amount == 0) {
					amountNormal = false;
					price.append("<types:price-type><types:value>");
					price.append("FREE");
					price.append("</types:value></types:price-type>");
				} else {
					amountSting = String.valueOf(amount);
					price.append("<types:price-type><types:value>");
					price.append("SPECIFIED_AMOUNT");
					price.append("</types:value></types:price-type>");
					price.append("<types:amount>");
					price.append(amountSting);
					price.append("</types:amount>");
				}

			} catch (Exception e) {
				amountNormal = false;
				price.append("<types:price-type><types:value>");
				price.append("PLEASE_CONTACT");
				price.append("</types:value></types:price-type>");
			}

		}
		price.append("</ad:price>");
		// amountNormal is only ever true when the attribute exists, so the price element is
		// written exactly when an amount attribute was found.
		if (amountNormal || amountAttribute != null) {
			sb.append(price.toString());
		}

		/** Ad title */
		String title = getAttributeByName("ad:title").getValue();
		if (getInstance().getAttributeByName("ad:title") != null) {
			sb.append("<").append("ad:title").append(">");
			sb.append("<![CDATA[").append(escapeCData(title)).append("]]>");
			sb.append("</").append("ad:title").append(">");
		}

		/** Ad description */
		String description = getAttributeByName("ad:description").getValue();
		if (description != null) {
			sb.append("<").append("ad:description").append(">");
			sb.append("<![CDATA[").append(escapeCData(description)).append("]]>");
			sb.append("</").append("ad:description").append(">");
		}

		/** Full address */
		String fulladdress = getAttributeByName("types:full-address").getValue();
		StringBuilder address = new StringBuilder();
		if (fulladdress != null) {
			address.append("<ad:ad-address>");
			address.append("<").append("types:full-address").append(">");
			address.append("<![CDATA[").append(escapeCData(fulladdress)).append("]]>");
			address.append("</").append("types:full-address").append(">");
			address.append("</ad:ad-address>");
		} else {
			// Without an address, the default address string is written as a bare
			// types:full-address, without the ad:ad-address wrapper used above.
			address.append("<types:full-address><![CDATA["
					+ EBayApplication.context.getResources().getString(R.string.DefaultAddress)
					+ "]]></types:full-address>");
		}
		sb.append(address.toString());
		
		/** Location */
		if (locationId != null) {
			sb.append("<loc:locations>");
			sb.append("<loc:location id=\"").append(locationId).append("\"/>");
			sb.append("</loc:locations>");
		}
		
		if (images != null && images.size() > 0) {
			// The stored picture entries are handed to the upload manager, and the ids it returns,
			// not the stored entries, are what become the picture links.
			ArrayList<String> imageIds = EBayUploadManager.getInstance()
					.getImageURLs(images);
			sb.append("<pic:pictures>");
			for (String imageId : imageIds) {
				sb.append("<pic:picture>");
				sb.append("<pic:link rel=\"");
				sb.append("normal");
				sb.append("\" href=\"");
				sb.append(EBayPicLink.getPicURL(20,
						imageId));
				sb.append("\"/>");
				sb.append("</pic:picture>");
			}
			sb.append("</pic:pictures>");
		}
		sb.append("</ad:ad>");
		Log.d(sb.toString());
		return sb.toString();
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public boolean getEditMode() {
		return editMode;
	}
	
	public void beginPhotoToForm() {
		// Each begin and end method acts only while tracking is on and the session is not editing
		// an existing ad; outside that they do nothing.
		if (session && !editMode) {
			beginPhotoToFormTime = System.currentTimeMillis();
			Log.d("TimeTrack", "BeginPhotoToForm " + beginPhotoToFormTime);
		}
	}

	public void endPhotoToForm() {
		if (session && !editMode) {
			// The elapsed milliseconds since beginPhotoToForm are passed to GA.trackTime; the log
			// line takes a second clock reading, so it can differ slightly.
			GA.trackTime("PostAdImages",
					System.currentTimeMillis() - beginPhotoToFormTime,
					"PhotoToForm", null);
			Log.d("TimeTrack", "PhotoToForm "
					+ (System.currentTimeMillis() - beginPhotoToFormTime));
		}
	}

	public void beginFormToSuccess() {
		if (session && !editMode) {
			beginFormToSuccessTime = System.currentTimeMillis();
			Log.d("TimeTrack", "beginFormToSuccess " + beginFormToSuccessTime);
		}
	}

	public void endFormToSuccess() {
		if (session && !editMode) {
			GA.trackTime("PostAdDetails",
					System.currentTimeMillis() - beginFormToSuccessTime,
					"FormToSuccess", null);
			Log.d("TimeTrack", "FormToSuccess "
					+ (System.currentTimeMillis() - beginFormToSuccessTime));
		}
	}
	
	public void beginPhotoToSuccess() {
		if (session && !editMode) {
			beginPhotoToSuccessTime = System.currentTimeMillis();
			Log.d("TimeTrack", "beginPhotoToSuccess " + beginPhotoToSuccessTime);
		}
	}

	public void endPhotoToSuccess() {
		if (session && !editMode) {
			GA.trackTime("PostAdDetails",
					System.currentTimeMillis() - beginPhotoToSuccessTime,
					"PhotoToSuccess", null);
			Log.d("TimeTrack", "PhotoToSuccess "
					+ (System.currentTimeMillis() - beginPhotoToSuccessTime));
		}
	}
	
	/**
	 * Starts both photo-based timers; the form timer has to be started separately with
	 * beginFormToSuccess. Always returns true.
	 */
	public boolean startTimeTracking() {
		session = true;
		beginPhotoToForm();
		beginPhotoToSuccess();
		return session;
	}

	/**
	 * Reports the two timers that end at success before clearing the flag; in the other order both
	 * reports would be skipped.
	 */
	public void endTimeTracking() {
		endFormToSuccess();
		endPhotoToSuccess();
		session = false;
	}

	public String getBounceLabel() {
		String bounceLabel;
		// Whole seconds since beginFormToSuccess, with integer division truncating: 125400 ms
		// gives 125. A full label looks like
		// "ScreenTime=125;Title=Y;Description=N;CategoryID=;ValidationError=2".
		bounceLabel = "ScreenTime="
				+ (System.currentTimeMillis() - beginFormToSuccessTime) / 1000;
		// Y means the attribute exists and its value is non-null; an empty string still counts as
		// Y.
		bounceLabel += ";Title="
				+ ((getAttributeByName("ad:title") != null && getAttributeByName(
						"ad:title").getValue() != null) ? 'Y' : 'N');
		bounceLabel += ";Description="
				+ ((getAttributeByName("ad:description") != null && getAttributeByName(
						"ad:description").getValue() != null) ? 'Y' : 'N');
		bounceLabel += ";CategoryID="
				+ ((getAttributeByName("hardcode:category") != null && getAttributeByName(
						"hardcode:category").getValue() != null) ? getAttributeByName(
						"hardcode:category").getValue()
						: "");
		bounceLabel += ";ValidationError=" + this.validationCount;
		return bounceLabel;
	}
	
	public void addValidationCount(){
		this.validationCount++;
	}

	public GACustomDimension getCD() {
		EBayAdAttribute category = getAttributeByName("hardcode:category");
		String catId = null;
		if (category != null) {
			catId = getAttributeByName("hardcode:category").getValue();
		}
		String locationId = null;
		if (getAttributeByName("") != null) {
			locationId = getAttributeByName("").getValue();
		}

		GACustomDimension cd = new GACustomDimension(getEditMode() ? "EditAd"
				: "PostAd");
		if (catId != null) {
			ArrayList<String> catPathIDs = EBayCategoryManager.getInstance()
					.getCategoryPathIDs(catId);
			if (catPathIDs != null) {
				// Category paths skip index 0, so a path [root, A, B] gives L1=A and L2=B. Levels
				// beyond the fourth are not reported.
				if (catPathIDs.size() > 1) {
					cd.addCustomDimension(GACustomDimension.L1_CATEGORY_ID, catPathIDs.get(1));
				}
				if (catPathIDs.size() > 2) {
					cd.addCustomDimension(GACustomDimension.L2_CATEGORY_ID, catPathIDs.get(2));
				}
				if (catPathIDs.size() > 3) {
					cd.addCustomDimension(GACustomDimension.L3_CATEGORY_ID, catPathIDs.get(3));
				}
				if (catPathIDs.size() > 4) {
					cd.addCustomDimension(GACustomDimension.L4_CATEGORY_ID, catPathIDs.get(4));
				}
			}
			cd.addCustomDimension(GACustomDimension.SELECTED_CATEGORY_ID, catId);
			cd.addCustomDimension(
					GACustomDimension.SELECTED_CATEGORY_NAME,
					EBayCategoryManager.getInstance().getCategoryById(catId) != null ? EBayCategoryManager
							.getInstance().getCategoryById(catId)
							.getLocalizedName()
							: "");
		}

		if (locationId != null) {
			ArrayList<String> locaPathIDs = EBayLocationManager.getInstance()
					.getLocationPathIDs(locationId);
			if (locaPathIDs != null) {
				// Location paths start at index 0, unlike categories, so [X, Y] gives L1=X and
				// L2=Y.
				if (locaPathIDs.size() > 0) {
					cd.addCustomDimension(GACustomDimension.L1_LOCATION_ID, locaPathIDs.get(0));
				}
				if (locaPathIDs.size() > 1) {
					cd.addCustomDimension(GACustomDimension.L2_LOCATION_ID, locaPathIDs.get(1));
				}
				if (locaPathIDs.size() > 2) {
					cd.addCustomDimension(GACustomDimension.L3_LOCATION_ID, locaPathIDs.get(2));
				}
				if (locaPathIDs.size() > 3) {
					cd.addCustomDimension(GACustomDimension.L4_LOCATION_ID, locaPathIDs.get(3));
				}
			}
			cd.addCustomDimension(GACustomDimension.SELECTED_LOCATION_ID, locationId);
			// getLocationById must return non-null for a known id here, because its name is read
			// without a check.
			cd.addCustomDimension(GACustomDimension.SELECTED_LOCATION_NAME, EBayLocationManager.getInstance()
					.getLocationById(locationId).getLocalizedName());
		}
		
		if(mAd != null){
			cd.addCustomDimension(GACustomDimension.AD_ID, mAd.getId());
		}
		
		if(getAttributeByName("types:amount") != null){
			cd.addCustomDimension(GACustomDimension.AD_PRICE, getAttributeByName("types:amount").getValue());
		}
		
		if(getAttributeByName("types:price-type") != null){
			cd.addCustomDimension(GACustomDimension.AD_PRICE_TYPE, getAttributeByName("types:price-type").getValue());
		}
		
		if(getAttributeByName("ad:ad-type") != null){
			cd.addCustomDimension(GACustomDimension.AD_TYPE, getAttributeByName("ad:ad-type").getValue());
		}
		
		// Example: three pictures with sources album, camera and none give an image count of 3, an
		// album count of 1 and a camera count of 1. A picture with no recorded source or another
		// value is counted in neither of the last two.
		if (getPictures() != null) {
	
			cd.addCustomDimension(GACustomDimension.AD_IMAGE_COUNT, String.valueOf(getPictures().size()));
			
			if (getPictures().size() > 0) {
				int albumNumberOfPhoto = 0;
				int cameraNumberOfPhoto = 0;
				for(int i = 0; i < getPictures().size(); i++){
					if(mImageSources != null && mImageSources.get(getPictures().get(i)) != null && mImageSources.get(getPictures().get(i)).equals("album")){
						albumNumberOfPhoto++;
					} else if(mImageSources != null && mImageSources.get(getPictures().get(i)) != null && mImageSources.get(getPictures().get(i)).equals("camera")){
						cameraNumberOfPhoto++;
					}
				}
				cd.addCustomDimension(GACustomDimension.AD_IMAGE_COUNT_ALBUM, String.valueOf(albumNumberOfPhoto));
				cd.addCustomDimension(GACustomDimension.AD_IMAGE_COUNT_CAMERA, String.valueOf(cameraNumberOfPhoto));
			}
		}
		return cd;
	}
	
	public void setImageSource(String uri,  String source){
		// mImageSources is created by reset, so it is non-null here; a second call for the same
		// URI replaces the earlier source.
		mImageSources.put(uri, source);
	}
}
