/*
 * Builds an EBayMessage from a DOM message element using XPath helpers inherited from
 * EBayXMLParser. It reads each field under the "user" prefix relative to the given node and parses
 * the post timestamp into a Date.
 */
package com.ebay.kijiji.parser.message;

import android.content.Context;

import com.ebay.kijiji.model.message.EBayMessage;
import com.ebay.kijiji.parser.xml.EBayXMLParser;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;

public class EBayMessageParser extends EBayXMLParser {

	public EBayMessageParser(final Context context) {
		super(context);
	}

	public EBayMessageParser(final XPath xpathNavigator, final Context context) {
		super(xpathNavigator, context);
	}

	public EBayMessage parseMessage(final Element msgNode) {
		EBayMessage message = new EBayMessage();
		message.setMessageId(this.getStringValue("./user:message-id", msgNode));
		message.setSenderId(this.getStringValue("./user:sender-id", msgNode));
		message.setSenderName(this.getStringValue("./user:sender-name", msgNode));
		message.setMsgContent(this.getStringValue("./user:msg-content", msgNode));
		message.setAnswered(this.getBooleanValue("./user:answered", msgNode));
		String dateString = this.getStringValue("./user:post-time-stamp", msgNode);

		// Timestamps without the -0700 offset get it appended
		if (!dateString.contains("-0700")) {
			dateString = dateString + "-0700";
		}
		
		// The pattern expects milliseconds followed by an RFC 822 zone. A timestamp with no zone
		// therefore parses with the -0700 added above, i.e. seven hours behind UTC.
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		
		try {
			Date input = simpleDate.parse(dateString);
			message.setPostDatetime(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return message;
	}
}
