/*
 * Holds one message of a conversation as a Serializable bean: its id, the sender's id and name,
 * its direction, its text, whether it was answered and when it was posted.
 */
package com.ebay.kijiji.model.message;

import java.io.Serializable;
import java.util.Date;

public class EBayMessage implements Serializable {
	
	/**
	 * Each constant's toString returns the same text as its name(), so either form can be used to
	 * write the direction and read it back with Enum.valueOf.
	 */
	public enum Direction { 
		TO_OWNER {
			@Override
			public String toString() {
				return "TO_OWNER";
			}
		},
		TO_BUYER {
			@Override
			public String toString() {
				return "TO_BUYER";
			}
		}
	};
	
	private String messageId;
	
	private String senderId;
	
	private String senderName;
	
	private Direction direction;
	
	private String msgContent;
	
	/**
	 * A Boolean rather than boolean, so it is null until set and getAnswered may return null.
	 */
	private Boolean answered;
	
	private Date postDatetime;
	
	public String getMessageId() {
		return messageId;
	}
	
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public String getSenderId() {
		return senderId;
	}
	
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
	
	public String getSenderName() {
		return senderName;
	}
	
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	
	public Direction getDirection() {
		return direction;
	}
	
	public void setDirection(Direction direction) {
		this.direction = direction;
	}
	
	public String getMsgContent() {
		return msgContent;
	}
	
	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
	
	public Boolean getAnswered() {
		return answered;
	}
	
	public void setAnswered(Boolean answered) {
		this.answered = answered;
	}

	public Date getPostDatetime() {
		return postDatetime;
	}

	public void setPostDatetime(Date postDatetime) {
		this.postDatetime = postDatetime;
	}

	@Override
	public String toString() {
		// postDatetime prints through Date.toString, not in the sdf_sec pattern that SqlTool uses.
		return "EBayMessage [messageId=" + messageId + ", senderId=" + senderId
				+ ", senderName=" + senderName + ", direction=" + direction
				+ ", msgContent=" + msgContent + ", answered=" + answered
				+ ", postDatetime=" + postDatetime + "]";
	}
	
}
