/*
 * Turns a flag-reason XML response into a list of (id-name, localized-name) pairs, one pair for
 * each element child of the root, in document order.
 */
package com.ebay.kijiji.parser.ad;

import android.content.Context;
import android.support.v4.util.Pair;

import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.parser.xml.EBayXMLParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EBayReportReasonParser extends EBayXMLParser {

	public EBayReportReasonParser(Context context) {
		super(context);
	}

	public EBayReportReasonParser(XPath xpath, Context context) {
		super(xpath, context);
	}
	
	public List<Pair<String,String>> parseReasons(InputStream is, String characterSet) throws EBayResponseException {
		// The base parser returns the document's root element, whose children are the individual
		// reasons.
		final Element flagEl = parse(is, characterSet);
		return parseReasons(flagEl);
	}
	
	public List<Pair<String,String>> parseReasons(Element reasonsEl) throws EBayResponseException {
		final List<Pair<String,String>> flagList = new ArrayList<Pair<String,String>>();
		final NodeList nodes = reasonsEl.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			final Node n = nodes.item(i);
			// Skips text and other non-element children, such as whitespace between tags.
			if (n instanceof Element) {
				final Element childEl = (Element) nodes.item(i);
				// Takes the first flag:id-name and flag:localized-name found under the child.
				// Every reason element must contain both, because item(0) is dereferenced
				// directly.
				final String idName = childEl.getElementsByTagName("flag:id-name").item(0).getTextContent();
				final String localizedName = childEl.getElementsByTagName("flag:localized-name").item(0).getTextContent(); 
				flagList.add(new Pair<String, String>(idName, localizedName));
			}
		}
		return flagList;
	}
}
