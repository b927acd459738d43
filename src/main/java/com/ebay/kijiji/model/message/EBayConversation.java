/*
 * Holds one message conversation about an ad as a plain Serializable bean. It keeps identifiers,
 * the subject, the ad owner's and the sp's id, name and email, an unread count, a list of image
 * strings and the messages exchanged. Each accessor reads or writes its field directly with no
 * checks or copying, so lists returned by the getters are the ones held here.
 */
package com.ebay.kijiji.model.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EBayConversation implements Serializable {

	private String id;

	private String adId;

	private String subject;

	private String adOwnerId;

	private String adOwnerEmail;
	
	private String adOwnerName;

	private String spId;
	
	private String spName;

	private String spEmail;

	private Integer numUnreadMsg;
	
	/**
	 * Starts null, unlike messageList, so callers must null-check it before use.
	 */
	private List<String> imageList;
	
	/**
	 * Starts as an empty list, so getMessageList returns non-null until setMessageList(null) is
	 * called. EBayMessage is Serializable, so the list's contents serialize with the conversation.
	 */
	private List<EBayMessage> messageList = new ArrayList<EBayMessage>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAdOwnerId() {
		return adOwnerId;
	}

	public void setAdOwnerId(String adOwnerId) {
		this.adOwnerId = adOwnerId;
	}

	public String getAdOwnerEmail() {
		return adOwnerEmail;
	}

	public void setAdOwnerEmail(String adOwnerEmail) {
		this.adOwnerEmail = adOwnerEmail;
	}

	public Integer getNumUnreadMsg() {
		return numUnreadMsg;
	}

	public void setNumUnreadMsg(Integer numUnreadMsg) {
		this.numUnreadMsg = numUnreadMsg;
	}

	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getSpEmail() {
		return spEmail;
	}

	public void setSpEmail(String spEmail) {
		this.spEmail = spEmail;
	}

	public List<String> getImageList() {
		return imageList;
	}

	public void setImageList(List<String> imageList) {
		this.imageList = imageList;
	}
	
	public List<EBayMessage> getMessageList() {
		return messageList;
	}

	public void setMessageList(List<EBayMessage> messageList) {
		this.messageList = messageList;
	}

	/**
	 * Leaves out adOwnerName and spName, and prints every message through messageList's own
	 * toString.
	 */
	@Override
	public String toString() {
		return "EBayConversation [id=" + id + ", adId=" + adId + ", subject="
				+ subject + ", adOwnerId=" + adOwnerId + ", adOwnerEmail="
				+ adOwnerEmail + ", numUnreadMsg=" + numUnreadMsg + ", spId="
				+ spId + ", spEmail=" + spEmail + ", imageList=" + imageList + ", messageList=" + messageList + "]";
	}

	public void setAdOwnerName(String adOwnerName) {
		this.adOwnerName = adOwnerName;
	}

	public String getAdOwnerName() {
		return adOwnerName;
	}

	public void setSpName(String spName) {
		this.spName = spName;
	}

	public String getSpName() {
		return spName;
	}
	
	

}
