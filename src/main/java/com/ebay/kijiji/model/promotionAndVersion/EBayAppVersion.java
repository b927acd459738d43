/*
 * Serializable bean carrying a version string, a required-update flag, an alert message and a
 * download link, each read and written through its own accessor pair.
 */
package com.ebay.kijiji.model.promotionAndVersion;

import java.io.Serializable;

/**
 * Data Model object for application version information
 */

public class EBayAppVersion implements Serializable{
	private String version;
	private Boolean isUpdateMandatory;
	private String  updateAlertMessage;
	private String  updateDownloadLink;

	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * Returns the boxed flag, so it is null until setUpdateMandatory runs, and unboxing it
	 * straight into a boolean would then throw NullPointerException.
	 */
	public Boolean isUpdateMandatory() {
		return isUpdateMandatory;
	}
	public void setUpdateMandatory(Boolean isUpdateMandatory) {
		this.isUpdateMandatory = isUpdateMandatory;
	}
	public String getUpdateAlertMessage() {
		return updateAlertMessage;
	}
	public void setUpdateAlertMessage(String updateAlertMessage) {
		this.updateAlertMessage = updateAlertMessage;
	}
	public String getUpdateDownloadLink() {
		return updateDownloadLink;
	}
	public void setUpdateDownloadLink(String updateDownloadLink) {
		this.updateDownloadLink = updateDownloadLink;
	}
	
}
