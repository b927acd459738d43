/*
 * Carries one page of conversation results as a Serializable bean, together with totals and the
 * links to the previous and next pages.
 */
package com.ebay.kijiji.model.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EBayConversationsList implements Serializable {
	/**
	 * The three counters start at 0, but only getTotalConversationCount maps a null set later back
	 * to 0; the other getters return null as given.
	 */
	private Integer totalConversationCount = 0;
	private Integer totalUnreadConversations = 0;
	/**
	 * Starts empty, so getConversationList is non-null unless it is set to null.
	 */
	private List<EBayConversation> conversationList = new ArrayList<EBayConversation>();
	private Integer numberFound = 0;
	//add following: for page turning 
	private String prevUrl;
	/**
	 * Both links stay null until set, so a null value means no page link was supplied.
	 */
	private String nextUrl;

	public Integer getTotalUnreadConversations() {
		return totalUnreadConversations;
	}

	public void setTotalUnreadConversations(Integer totalUnreadConversations) {
		this.totalUnreadConversations = totalUnreadConversations;
	}

	public List<EBayConversation> getConversationList() {
		return conversationList;
	}

	public void setConversationList(List<EBayConversation> conversationList) {
		this.conversationList = conversationList;
	}

	public Integer getNumberFound() {
		return numberFound;
	}

	public void setNumberFound(Integer numberFound) {
		this.numberFound = numberFound;
	}

	public String getPrevUrl() {
		return prevUrl;
	}

	public void setPrevUrl(String prevUrl) {
		this.prevUrl = prevUrl;
	}

	public String getNextUrl() {
		return nextUrl;
	}

	public void setNextUrl(String nextUrl) {
		this.nextUrl = nextUrl;
	}

	public Integer getTotalConversationCount() {
		return totalConversationCount != null?totalConversationCount:0;
	}

	public void setTotalConversationCount(Integer totalConversationCount) {
		this.totalConversationCount = totalConversationCount;
	}

	@Override
	public String toString() {
		// Labels itself EBayConversationsInfo in the output, not with this class name.
		return "EBayConversationsInfo [totalConversationCount="
				+ totalConversationCount + ", totalUnreadConversations="
				+ totalUnreadConversations + ", conversationList="
				+ conversationList + ", numberFound=" + numberFound
				+ ", prevUrl=" + prevUrl
				+ ", nextUrl=" + nextUrl + "]";
	}
	
}
