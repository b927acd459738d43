/*
 * Turns an app manifest-and-promotions XML response into an EBayPromotionAndVersion.
 * parsePromotionAndVersion first runs the inherited parse, which throws EBayResponseException when
 * the stream cannot be parsed or its root is an api-base-error. Two XPath lookups then pick out
 * the manifest and promotions sections, and each is handed to a private walker. Each walker scans
 * only direct child elements and matches them by their qualified tag name, so the document must
 * use the prefix "app" exactly.
 */
package com.ebay.kijiji.parser.promotionAndVersion;

import android.content.Context;

import com.ebay.kijiji.model.promotionAndVersion.EBayAppVersion;
import com.ebay.kijiji.model.promotionAndVersion.EBayPromotion;
import com.ebay.kijiji.model.promotionAndVersion.EBayPromotionAndVersion;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.parser.xml.EBayXMLParser;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the Promotion And Version XML and returns a EBayPromotionAndVersion Object.
 */
public class EBayPromotionAndVersionXMLParser extends EBayXMLParser {

	public EBayPromotionAndVersionXMLParser(Context context) {
		super(context);
	}

	public EBayPromotionAndVersion parsePromotionAndVersion(InputStream is, String urlRequest) throws EBayResponseException {
		Element baseElement = this.parse(is, urlRequest);
		EBayPromotionAndVersion retObj = new EBayPromotionAndVersion();
		
		// getNode returns null both when the section is absent and when the XPath query fails, so
		// a missing section leaves the matching field unset instead of throwing.
		Element eBayAppVersionElement = (Element) this.getNode("/app:app/app:manifest", baseElement);
		if(eBayAppVersionElement != null){
			retObj.setEBayAppVersion(this.parseAppVersion(eBayAppVersionElement));
		}
		
		Element eBayPromotionListElement = (Element) this.getNode("/app:app/app:promotions", baseElement);
		if(eBayPromotionListElement != null){
			retObj.setEBayPromotionList(this.parseAppPromotions(eBayPromotionListElement));
		}
		
		return retObj;
	}
	
	private ArrayList<EBayPromotion> parseAppPromotions(Element element){
		ArrayList<EBayPromotion> retObj = new ArrayList<EBayPromotion>();
		NodeList nodeList = element.getChildNodes();
		// A fresh EBayPromotion is made for every child node, including text and comments, but
		// only one built from an app:promotion element is added to the list; an empty promotions
		// element gives an empty list, not null.
		for(int i = 0;i<nodeList.getLength();i++){
			EBayPromotion eBayPromotion = new EBayPromotion();
			if(nodeList.item(i) instanceof Element){
				Element promotionElement = (Element) nodeList.item(i);
				if("app:promotion".equals(promotionElement.getTagName())){

					NodeList promotionChildsNodeList = promotionElement.getChildNodes();
					
					//promotion attributes
					if(promotionElement.hasAttribute("spaceid")){
						eBayPromotion.setSpaceId(promotionElement.getAttribute("spaceid").trim());
					}
					
					// If a promotion repeats a url or image child, the last one wins; unknown
					// children are ignored, and both values are trimmed.
					for(int j = 0;j<promotionChildsNodeList.getLength();j++){
						if(promotionChildsNodeList.item(j) instanceof Element){
							Element promotionChildElement = (Element) promotionChildsNodeList.item(j);
							if("app:promotion-url".equals(promotionChildElement.getTagName())){
								eBayPromotion.setUrl(promotionChildElement.getTextContent().trim());
							}
							else if("app:promotion-image".equals(promotionChildElement.getTagName())){
								eBayPromotion.setImageURL(promotionChildElement.getTextContent().trim());
							}
						}
					}
					
					retObj.add(eBayPromotion);
				} 
			}
		}
		return retObj;
		
	}
	
	private EBayAppVersion parseAppVersion(Element element){
		EBayAppVersion eBayAppVersion = new EBayAppVersion();
		NodeList childElementNodeList = element.getChildNodes();
		for(int i = 0;i<childElementNodeList.getLength();i++){
			if(childElementNodeList.item(i) instanceof Element){
				Element versionElement = (Element) childElementNodeList.item(i);
				if("app:version".equals(versionElement.getTagName())){
					// Unlike the promotion values, the version text and the update texts below are
					// stored untrimmed.
					eBayAppVersion.setVersion(versionElement.getTextContent());
				}
				else if("app:update".equals(versionElement.getTagName())){
					NodeList updateList = versionElement.getChildNodes();
					for(int j = 0;j<updateList.getLength();j++){
						if(updateList.item(j) instanceof Element){
							Element updateListTypeElement = (Element) updateList.item(j);
							if("app:mandatory".equals(updateListTypeElement.getTagName())){
								// Only the exact text "true" sets the flag; "TRUE" or " true" with
								// surrounding whitespace gives false, and when there is no
								// app:mandatory element the setter is not called at all.
								if("true".equals(updateListTypeElement.getTextContent())){
									eBayAppVersion.setUpdateMandatory(true);
								}
								else{
									eBayAppVersion.setUpdateMandatory(false);
								}
							}
							else if("app:download-link".equals(updateListTypeElement.getTagName())){
								eBayAppVersion.setUpdateDownloadLink(updateListTypeElement.getTextContent());
							}
							else if("app:alert-message".equals(updateListTypeElement.getTagName())){
								eBayAppVersion.setUpdateAlertMessage((updateListTypeElement.getTextContent()));
							}
						}
					}
				}
			}
		}
		return eBayAppVersion;
	}
	
}
