/*
 * Models an ad search as a keyword, sort order, ad type, price bounds, creation time and lists of
 * category and location IDs. A query is either built empty and filled through setters, or built
 * from an Android Uri whose query parameters are fed into those same setters. String overloads of
 * setSortType and setAdType map names onto the EBayAPI enums with fallbacks, and equals plus the
 * boolean checks at the end inspect the filled state.
 */
package com.ebay.kijiji.model.search;

import android.net.Uri;

import com.ebay.kijiji.settings.EBayAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Data Model object for search facility.
 */

public class EBaySearchQuery implements Serializable
{
	private String        keyword;
	private EBayAPI.AdSortType sortType;
	private EBayAPI.AdType     adType;
	private Float minPrice;
	private Float maxPrice;
	private Date createTime;
	private List<String> categoryIdList;
	private List<String> locationIdList;

	public EBaySearchQuery(){

	}

	/**
	 * For keyword, category and location, the spelling checked later wins when both are present:
	 * with q=bike and keyword=car, the keyword ends as car. Comma-separated ID values are split
	 * into a new ArrayList, so categoryId=1,2 gives [1, 2].
	 */
	public EBaySearchQuery(Uri uri) throws Exception{
		try {
			if (uri.getQueryParameter("q") != null) {
				setKeyword(uri.getQueryParameter("q"));
			}
			if (uri.getQueryParameter("keyword") != null) {
				setKeyword(uri.getQueryParameter("keyword"));
			}

			if (uri.getQueryParameter("categoryId") != null) {
				setCategoryIdList(new ArrayList<String>(Arrays.asList(uri.getQueryParameter("categoryId").split(","))));
			}

			if (uri.getQueryParameter("categoryid") != null) {
				setCategoryIdList(new ArrayList<String>(Arrays.asList(uri.getQueryParameter("categoryid").split(","))));
			}

			if (uri.getQueryParameter("locationId") != null) {
				setLocationIdList(new ArrayList<String>(Arrays.asList(uri.getQueryParameter("locationId").split(","))));
			}

			if (uri.getQueryParameter("locationid") != null) {
				setLocationIdList(new ArrayList<String>(Arrays.asList(uri.getQueryParameter("locationid").split(","))));
			}

			if (uri.getQueryParameter("sortType") != null) {
				setSortType(uri.getQueryParameter("sortType"));
			}
			if (uri.getQueryParameter("adType") != null) {
				setAdType(uri.getQueryParameter("adType"));
			}
			// A price that is not a number, such as abc, makes Float.parseFloat throw
			// NumberFormatException, which propagates out of the constructor, so no object is
			// returned.
			if (uri.getQueryParameter("minPrice") != null) {
				setMinPrice(Float.parseFloat(uri.getQueryParameter("minPrice")));
			}
			if (uri.getQueryParameter("maxPrice") != null) {
				setMaxPrice(Float.parseFloat(uri.getQueryParameter("maxPrice")));
			}
		}catch(Exception e){
			throw e;
		}
	}
	public String getKeyword() {
		return keyword;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public EBayAPI.AdSortType getSortType() {
		return sortType;
	}
	public void setSortType(EBayAPI.AdSortType sortType) {
		this.sortType = sortType;
	}
	/**
	 * Compares the name with each enum constant's toString; a null name leaves the field
	 * unchanged, while any unmatched name falls back to DATE_DESCENDING.
	 */
	public void setSortType(String sortTypeName) {
		if(sortTypeName != null){
			if(sortTypeName.equals(EBayAPI.AdSortType.DATE_DESCENDING.toString())){
				this.sortType = EBayAPI.AdSortType.DATE_DESCENDING;
			}
			else if(sortTypeName.equals(EBayAPI.AdSortType.PRICE_ASCENDING.toString())){
				this.sortType = EBayAPI.AdSortType.PRICE_ASCENDING;
			}
			else if(sortTypeName.equals(EBayAPI.AdSortType.PRICE_DESCENDING.toString())){
				this.sortType = EBayAPI.AdSortType.PRICE_DESCENDING;
			}
			else if(sortTypeName.equals(EBayAPI.AdSortType.DISTANCE_ASCENDING.toString())){
				this.sortType = EBayAPI.AdSortType.DISTANCE_ASCENDING;
			}else{
				this.sortType = EBayAPI.AdSortType.DATE_DESCENDING;
			}
		}
	}


	public EBayAPI.AdType getAdType() {
		return adType;
	}
	public void setAdType(EBayAPI.AdType adType) {
		this.adType = adType;
	}
	/**
	 * A null name leaves adType unchanged; any name other than the toString of OFFERED or WANTED
	 * becomes ANY instead of failing.
	 */
	public void setAdType(String adTypeName) {
		if(adTypeName != null){
			if(adTypeName.equals(EBayAPI.AdType.OFFERED.toString())){
				this.adType = EBayAPI.AdType.OFFERED;
			}
			else if(adTypeName.equals(EBayAPI.AdType.WANTED.toString())){
				this.adType = EBayAPI.AdType.WANTED;
			}
			else {
				this.adType = EBayAPI.AdType.ANY;
			}
		}
	}

	public Float getMinPrice() {
		return minPrice;
	}
	public void setMinPrice(Float minPrice) {
		this.minPrice = minPrice;
	}

	public Float getMaxPrice() {
		return maxPrice;
	}
	public void setMaxPrice(Float maxPrice) {
		this.maxPrice = maxPrice;
	}

	public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}


	public List<String> getCategoryIdList() {
		return categoryIdList;
	}

	public void setCategoryIdList(List<String> categoryIdList) {
		this.categoryIdList = categoryIdList;
	}
	/**
	 * Adds one ID, creating the list on first use and skipping an ID already present, so two calls
	 * with 5 leave a single 5. A list passed to setCategoryIdList is appended to directly, so it
	 * must be modifiable or add will throw.
	 */
	public void setCategoryId(String categoryId) {
		if(categoryIdList == null){
			categoryIdList = new ArrayList<>();
		}

		if(!categoryIdList.contains(categoryId)) {
			categoryIdList.add(categoryId);
		}
	}

	public List<String> getLocationIdList() {
		return locationIdList;
	}
	public void setLocationIdList(List<String> locationIdList) {
		this.locationIdList = locationIdList;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof EBaySearchQuery))
			return false;

		EBaySearchQuery other = (EBaySearchQuery)obj;

		// A null field matches only a null field; equals is overridden without
		// hashCode.
		return	(keyword == null ? other.keyword == null : keyword.equals(other.keyword)) &&
				sortType == other.sortType &&
				adType == other.adType &&
				(minPrice == null ? other.minPrice == null : minPrice.equals(other.minPrice)) &&
				(maxPrice == null ? other.maxPrice == null : maxPrice.equals(other.maxPrice)) &&
				(createTime == null ? other.createTime == null : createTime.equals(other.createTime)) &&
				(categoryIdList == null ? other.categoryIdList == null : categoryIdList.equals(other.categoryIdList)) &&
				(locationIdList == null ? other.locationIdList == null : locationIdList.equals(other.locationIdList));
	}

	/**
	 * True only for a non-null list with at least one entry; an empty list counts as no selection.
	 */
	public boolean categorySelected(){
		return (getCategoryIdList() != null && getCategoryIdList().size() > 0);
	}

	public boolean locationSelected(){
		return (getLocationIdList() != null && getLocationIdList().size() > 0);
	}

	/**
	 * True when anything differs from a default search: a non-empty ID list, a price that is
	 * neither null nor -1, a sort other than DATE_DESCENDING, or an ad type other than ANY.
	 * Keyword and createTime are not checked, so a keyword-only query returns false. The -1 test
	 * unboxes the Float, so -1.0f counts as unset.
	 */
	public boolean isSearchFilterEnabled(){
		return (getCategoryIdList() != null && getCategoryIdList().size() > 0)
				||(getLocationIdList() != null && getLocationIdList().size() > 0)
				||(minPrice!= null && minPrice != -1)
				||(maxPrice != null && maxPrice != -1)
				|| (sortType != null && sortType != EBayAPI.AdSortType.DATE_DESCENDING)
				|| (adType != null && adType != EBayAPI.AdType.ANY);
	}
}
