/*
 * Turns a picture response into an EBayPicture by reading the rel and href attributes of each
 * child element of the root. The stream overload first builds the DOM through the inherited parse,
 * then hands the root element to the element overload, which does the mapping.
 */
package com.ebay.kijiji.parser.picture;

import android.content.Context;

import com.ebay.kijiji.model.ad.EBayPicture;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.parser.xml.EBayXMLParser;

import java.io.InputStream;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EBayPictureXMLParser extends EBayXMLParser {

    public EBayPictureXMLParser(Context context) {
        super(context);
    }

    public EBayPictureXMLParser(XPath path, Context context) {
        super(path, context);
    }

    public EBayPicture parsePicture(InputStream stream, String result) throws EBayResponseException {
        Element documentElement = parse(stream, result);

        return parsePicture(documentElement);
    }

    public EBayPicture parsePicture(Element rootElement) throws EBayResponseException {
        EBayPicture picture = new EBayPicture();

        NodeList pictureLink = rootElement.getChildNodes();
        for(int i = 0; i < pictureLink.getLength(); i++) {
            // Only element children are read, so whitespace text and other node kinds between the
            // link elements are skipped.
            if (pictureLink.item(i) instanceof Element) {
                Element picElement = (Element) pictureLink.item(i);
                // DOM returns an empty string for a missing attribute, so a child without rel
                // matches no branch and is ignored, as is any unknown rel; a repeated rel calls
                // the same setter again with the later link.
                String rel = picElement.getAttribute("rel");
                String link = picElement.getAttribute("href");
                if ("thumbnail".equals(rel)) {
                    picture.setThumbnail(link);
                } else if ("extraLarge".equals(rel)) {
                    picture.setExtraLarge(link);
                } else if ("normal".equals(rel)) {
                    picture.setNormal(link);
                } else if ("large".equals(rel)) {
                    picture.setLarge(link);
                } else if ("teaser".equals(rel)) {
                    picture.setTeaser(link);
                } else if ("srpd".equals(rel)) {
                    picture.setSRPD(link);
                }
            }
        }
        return picture;
    }

}
