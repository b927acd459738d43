/*
 * Reads conversation XML with an XmlPullParser into EBayConversation and EBayMessage objects,
 * either as a single conversation or as a list with totals. Both parse methods walk the events in
 * one pass. A conversation or message start tag creates a new current object and clears the text
 * buffer, text events keep the latest text, and each end tag assigns that text to a field of the
 * current conversation or message by element name. Names are matched without namespace and nesting
 * is not checked, so a field tag is applied to whichever current object exists. parseImageList
 * pulls image URLs out of one text field, and the file-path overload opens a stream and delegates.
 */
package com.ebay.kijiji.parser.message;

import com.ebay.kijiji.R;
import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.model.message.EBayConversation;
import com.ebay.kijiji.model.message.EBayConversationsList;
import com.ebay.kijiji.model.message.EBayMessage;
import com.ebay.kijiji.utils.DateUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EBayConversationPullParser {

	public EBayConversationPullParser() {
		
	}
	
	/**
	 * Returns the last user-conversation seen in the stream. Any exception from parsing or from
	 * converting a field is printed and turned into null.
	 */
	public EBayConversation parseConversation(final InputStream in) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			// A null encoding lets the pull parser detect the encoding from the document.
			xpp.setInput(in, null);

			int eventType = xpp.getEventType();
			EBayMessage message = null;
			EBayConversation conversation = null;
			// text holds only the most recent TEXT event for the element being closed.
			String text = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				 
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("user-conversation")) {
						conversation = new EBayConversation();
						conversation.setId(xpp.getAttributeValue(null, "uid"));
					}
					else if (xpp.getName().equals("user-message")) {
						message = new EBayMessage();
					}
					// Clearing on every start tag makes an empty element yield "" instead of the
					// text of the element before it.
					text = "";
					break;
				case XmlPullParser.TEXT:
					text = xpp.getText();
					break;
				case XmlPullParser.END_TAG:
					// A finished message is added to the current conversation, and the break skips
					// the field matching below.
					if (xpp.getName().equals("user-message")) {
						if (message != null) {
							conversation.getMessageList().add(message);
						}
						break;
					}
					
					// Field tags seen before any user-conversation start are ignored.
					if (conversation == null) {
						break;
					}
					
					if (xpp.getName().equals("ad-id")) {
						conversation.setAdId(text);
					} 
					else if (xpp.getName().equals("ad-subject")) {
						conversation.setSubject(text);
					}
					else if (xpp.getName().equals("ad-owner-id")) {
						conversation.setAdOwnerId(text);
					}
					else if (xpp.getName().equals("ad-owner-email")) {
						conversation.setAdOwnerEmail(text);
					}
					else if (xpp.getName().equals("num-unread-msg")) {
						// Empty text means 0. Non-numeric text throws NumberFormatException, which
						// the outer catch turns into a null result.
						conversation.setNumUnreadMsg(text.equals("") ? 0 : Integer.valueOf(text));
					}
					else if (xpp.getName().equals("ad-replier-id")) {
						conversation.setSpId(text);
					}
					else if (xpp.getName().equals("ad-replier-email")) {
						conversation.setSpEmail(text);
					}
					else if (xpp.getName().equals("ad-first-img-url")) {
						conversation.setImageList(parseImageList(text));
					}
					
					// message stays null until the first user-message start. After that it keeps
					// pointing at the last message created, so message fields are written there
					// until the next one begins.
					if (message == null) {
						break;
					}
					
					if (xpp.getName().equals("message-id")) {
						message.setMessageId(text);
					}
					else if (xpp.getName().equals("sender-id")) {
						message.setSenderId(text);
					}
					else if (xpp.getName().equals("sender-name")) {
						message.setSenderName(text);
					}
					else if (xpp.getName().equals("direction")) {
						// Only text equal to TO_BUYER's string form maps to TO_BUYER; anything
						// else, including "", becomes TO_OWNER.
						message.setDirection(text.equals(EBayMessage.Direction.TO_BUYER.toString()) ?
								EBayMessage.Direction.TO_BUYER : EBayMessage.Direction.TO_OWNER);
					}
					else if (xpp.getName().equals("msg-content")) {
						message.setMsgContent(text);
					}
					else if (xpp.getName().equals("answered")) {
						// Only the exact lowercase string "true" counts as answered.
						message.setAnswered(text.equals("true"));
					}
					else if (xpp.getName().equals("post-time-stamp")) {
						// The zone offset comes from the TimeZone string resource parsed as an
						// int. A failure here is caught only by the outer handler, so it discards
						// the whole conversation.
						message.setPostDatetime(DateUtils.parseBolt(text, 
								Integer.parseInt(EBayApplication.context.getString(R.string.TimeZone))));
					}
				} 
				eventType = xpp.next();		
			}
			return conversation;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The lazy match runs from "http" to the nearest following "JPG", so text holding two such
	 * addresses yields two entries. The match is case-sensitive: an address ending in lowercase
	 * "jpg" is not matched, and text with no match gives an empty list.
	 */
	private List<String> parseImageList(final String str) {
	    Pattern MY_PATTERN = Pattern.compile("http.*?JPG");
	    Matcher m = MY_PATTERN.matcher(str);
	    List<String> results = new ArrayList<String>();
	    
	    while (m.find()) {
	    	results.add(m.group(0));
	    }
	    
	    return results;
	}
	
	/**
	 * Any failure, including a missing file, yields null instead of a list.
	 */
	public EBayConversationsList parseConversationsList(final String filepath) {
		try {
			return parseConversationsList(new FileInputStream(filepath));
		} catch (Exception ex) {			
		}
		return null;
	}
	
	/**
	 * The list is created before the try, so XML or I/O errors return whatever was collected up to
	 * that point. Runtime exceptions such as NumberFormatException are not caught and reach the
	 * caller.
	 */
	public EBayConversationsList parseConversationsList(final InputStream in) {
		EBayConversation conversation = null;
		EBayMessage message = null;
		EBayConversationsList conversations = new EBayConversationsList();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in, null);

			int eventType = xpp.getEventType();
			String text = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("user-conversation")) {
						conversation = new EBayConversation();
						conversation.setId(xpp.getAttributeValue(null, "uid"));
					} 
					else if (xpp.getName().equals("user-message")) {
						message = new EBayMessage();
					}
					text = "";
					break;
				case XmlPullParser.TEXT:
					text = xpp.getText();
					break;
				case XmlPullParser.END_TAG:
					if (xpp.getName().equals("total-unread-conversation-count")) {
						conversations.setTotalUnreadConversations(text.equals("") ? 0 :Integer.valueOf(text));
					} 
					else if (xpp.getName().equals("total-conversation-count")) {
						// The total count is stored both as the conversation total and as the
						// number found.
						conversations.setTotalConversationCount(text.equals("") ? 0 :Integer.valueOf(text));
						conversations.setNumberFound(text.equals("") ? 0 :Integer.valueOf(text));
					} 
					else if (xpp.getName().equals("user-conversation")) {
						if (conversation != null) {
							conversations.getConversationList().add(conversation);
						} 
					}
					else if (xpp.getName().equals("user-message")) {
						if (message != null) {
							conversation.getMessageList().add(message);
						}
						break;
					}
					
					if (conversation == null) {
						break;
					}
					
					if (xpp.getName().equals("ad-id")) {
						conversation.setAdId(text);
					} 
					else if (xpp.getName().equals("ad-subject")) {
						conversation.setSubject(text);
					}
					else if (xpp.getName().equals("ad-owner-id")) {
						conversation.setAdOwnerId(text);
					}
					else if (xpp.getName().equals("ad-owner-email")) {
						conversation.setAdOwnerEmail(text);
					}
					else if (xpp.getName().equals("ad-owner-name")) {
						conversation.setAdOwnerName(text);
					}					
					else if (xpp.getName().equals("num-unread-msg")) {
						conversation.setNumUnreadMsg(text.equals("") ? 0 : Integer.valueOf(text));
					}					
					else if (xpp.getName().equals("ad-replier-id")) {
						conversation.setSpId(text);
					}					
					else if (xpp.getName().equals("ad-replier-email")) {
						conversation.setSpEmail(text);
					}					
					else if (xpp.getName().equals("ad-replier-name")) {
						conversation.setSpName(text);
					}
					else if (xpp.getName().equals("ad-first-img-url")) {
						conversation.setImageList(parseImageList(text));
					}
					
					if (message == null) {
						break;
					}
					
					if (xpp.getName().equals("message-id")) {
						message.setMessageId(text);
					}
					else if (xpp.getName().equals("sender-id")) {
						message.setSenderId(text);
					}
					else if (xpp.getName().equals("sender-name")) {
						message.setSenderName(text);
					}
					else if (xpp.getName().equals("direction")) {
						message.setDirection(text.equals(EBayMessage.Direction.TO_BUYER.toString()) ?
								EBayMessage.Direction.TO_BUYER : EBayMessage.Direction.TO_OWNER);
					}
					else if (xpp.getName().equals("msg-content")) {
						message.setMsgContent(text);
					}
					else if (xpp.getName().equals("answered")) {
						message.setAnswered(text.equals("true"));
					}
					else if (xpp.getName().equals("post-time-stamp")) {
						// Unlike parseConversation, a bad timestamp here is caught locally. The
						// message keeps its other fields and parsing continues.
						try {
							message.setPostDatetime(DateUtils.parseBolt(text, 
									Integer.parseInt(EBayApplication.context.getString(R.string.TimeZone))));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						
					}
				} 
				eventType = xpp.next();		
			}
			return conversations;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return conversations;
	}	
}
