/*
 * Reads a suggestion feed into keyword suggestions. parseSuggestions runs the inherited parse and
 * registers the sug namespace on the shared XPath context. It then selects each
 * ad-search-suggestion under the root and uses parseCategory to pull out its keyword.
 */
package com.ebay.kijiji.parser.search;

import android.content.Context;

import com.ebay.kijiji.model.search.EBaySearchSuggestion;
import com.ebay.kijiji.network.EBayAPINamespaceContext;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.parser.xml.EBayXMLParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Return the list of suggestion keywords from the feed.
 */
public class EBaySuggestionParser extends EBayXMLParser {
	public EBaySuggestionParser(Context context) {
		super(context);
	}

	public List<EBaySearchSuggestion> parseSuggestions(InputStream is, String urlRequest) throws EBayResponseException {
		Element baseElement = this.parse(is, urlRequest);
		((EBayAPINamespaceContext) this.xpath.getNamespaceContext()).putNameSpace("sug", "http://www.ebayclassifiedsgroup.com/schema/suggestion/v1");
		String keyword = null;
		ArrayList<EBaySearchSuggestion> suggestionList = new ArrayList<EBaySearchSuggestion>();
		
		// This query can resolve the sug prefix only because the prefix was registered just above.
		// The cast there holds only for an XPath whose context is an EBayAPINamespaceContext,
		// which the Context constructor sets up.
		NodeList suggestionListElement = this.getNodeList("/sug:suggestions/sug:ad-search-suggestion", baseElement);

		for (int i = 0; i < suggestionListElement.getLength(); i++) {
			keyword = parseCategory(((Element) suggestionListElement.item(i)));
			// A suggestion is dropped if it has no keyword or if its keyword contains "@", for
			// example "bike@home"; every other keyword becomes a SUGGESTKEYWORD entry with a null
			// first argument.
			if(keyword != null && !keyword.contains("@")){
				suggestionList.add(new EBaySearchSuggestion(null, keyword, EBaySearchSuggestion.TYPE.SUGGESTKEYWORD.ordinal()));
			}
		}


		return suggestionList;
	}
	
	/**
	 * Returns the untrimmed text of the first direct child whose qualified tag is exactly
	 * sug:keyword, or null if there is no such child.
	 */
	public String parseCategory(Element element){
		NodeList childElementNodeList = element.getChildNodes();
		for(int i = 0;i<childElementNodeList.getLength();i++){
			if(childElementNodeList.item(i) instanceof Element){
				Element keywordElement = (Element) childElementNodeList.item(i);
				if("sug:keyword".equals(keywordElement.getTagName())){
					return keywordElement.getTextContent();
				}
			}
		}
		return null;
	}
	
}
