package com.ebay.kijiji.model.ad;

import java.io.Serializable;

/**
 * One value an ENUM attribute accepts: the value sent to the server and its label.
 */
public class EBayAdAttributeSupportValue implements Serializable {

	/**
	 * The value that is sent to the server. localizedLabel is only shown.
	 */
	private String value;
	private String localizedLabel;

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	public String getLocalizedLabel() {
		return localizedLabel;
	}
	public void setLocalizedLabel(String localizedLabel) {
		this.localizedLabel = localizedLabel;
	}

	@Override
	public String toString() {
		// Meant for logging; a null field prints as "null".
		return "EBayAdAttributeSupportValue [value=" + value + ", localizedLabel=" + localizedLabel + "]";
	}
}
