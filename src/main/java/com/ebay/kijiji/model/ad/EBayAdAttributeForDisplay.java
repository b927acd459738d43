package com.ebay.kijiji.model.ad;

import java.io.Serializable;

/**
 * An attribute as an ad shows it: its name and label, the label of its value, and the raw value
 * that searches and the post ad form use.
 */
public class EBayAdAttributeForDisplay implements Serializable {

	/**
	 * The attribute's key. Both labels are only for display.
	 */
	private String name;
	private String localizedLabel;
	private String localizedValue;
	/**
	 * The raw value, not its label. toXML sends it both as the attr:value text and as
	 * attr:search-value.
	 */
	private String searchValue;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getLocalizedLabel() {
		return localizedLabel;
	}
	public void setLocalizedLabel(String localizedLabel) {
		this.localizedLabel = localizedLabel;
	}

	public String getLocalizedValue() {
		return localizedValue;
	}
	public void setLocalizedValue(String localizedValue) {
		this.localizedValue = localizedValue;
	}

	public String getSearchValue() {
		return searchValue;
	}
	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}
}
