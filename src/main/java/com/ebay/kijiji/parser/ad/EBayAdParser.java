/*
 * Turns ad responses from the classifieds API, in XML or JSON, into ad objects. The XML entry
 * points parse the payload through the base parser, select ad nodes where needed, and pass each ad
 * element to parseAd(Element). That method walks the element's direct children by prefixed tag
 * name and hands categories, locations, pictures and features to sub-parsers that share this
 * parser's xpath and context. The JSON path goes from parseJSONAdList to parseAd(JSONObject),
 * which builds locations, attributes and pictures itself and returns null on any JSONException.
 * Both ad builders convert dates with an integer time-zone offset read from a string resource.
 */
package com.ebay.kijiji.parser.ad;

import android.content.Context;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.model.EBayPage;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.ad.EBayAdAttributeForDisplay;
import com.ebay.kijiji.model.ad.EBayFeature;
import com.ebay.kijiji.model.ad.EBayFeatureForPostAd;
import com.ebay.kijiji.model.ad.EBayPicture;
import com.ebay.kijiji.model.location.EBayLocation;
import com.ebay.kijiji.network.EBayAPINamespaceContext;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.parser.category.EBayCategoryJSONParser;
import com.ebay.kijiji.parser.category.EBayCategoryXMLParser;
import com.ebay.kijiji.parser.feature.EBayFeatureXMLParser;
import com.ebay.kijiji.parser.location.EBayLocationXMLParser;
import com.ebay.kijiji.parser.picture.EBayPictureXMLParser;
import com.ebay.kijiji.parser.xml.EBayXMLParser;
import com.ebay.kijiji.utils.DateUtils;
import com.ebay.kijiji.utils.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An AdParser does the parsing of the Payload returned from the end point for ad information.
 */
public class EBayAdParser extends EBayXMLParser {

    /**
     * The context is kept by the base class. It is later read for the TimeZone resource and passed
     * to every sub-parser.
     */
    public EBayAdParser(Context context) {
        super(context);
    }

    /**
     * Treats the document root itself as the ad element: its id attribute and direct children are
     * read, so this overload fits a single-ad response, not an ad:ads list. Parse failures surface
     * as EBayResponseException from the base parse.
     */
    public EBayAd parseAd(InputStream xmlDocument, String requestURL) throws EBayResponseException {
        Element rootNode = parse(xmlDocument, requestURL);
        ((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace("loc", "http://www.ebayclassifiedsgroup.com/schema/location/v1");
        ((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace("cat", "http://www.ebayclassifiedsgroup.com/schema/category/v1");
        ((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace("pic", "http://www.ebayclassifiedsgroup.com/schema/picture/v1");
        // The loc, cat and pic prefixes are put into the xpath's namespace context before
        // parseAd(Element) builds its sub-parsers. Those sub-parsers are given this same xpath
        // object, so they see these mappings.
        return parseAd(rootNode);
    }

    /**
     * Same flow as the stream overload, but the payload is a string. The string form of the base
     * parse can also throw IOException, which is passed on to the caller.
     */
    public EBayAd parseAd(String xmlDocumentString, String requestURL) throws EBayResponseException, IOException {
        Element rootNode = parse(xmlDocumentString, requestURL);
        ((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace("loc", "http://www.ebayclassifiedsgroup.com/schema/location/v1");
        ((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace("cat", "http://www.ebayclassifiedsgroup.com/schema/category/v1");
        ((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace("pic", "http://www.ebayclassifiedsgroup.com/schema/picture/v1");
        return parseAd(rootNode);
    }

    /**
     * Returns the count as raw text, not as a number. The caller gets an empty string when the
     * root has no direct counter:value child, so it must handle that before converting to an
     * integer.
     */
    public String parseAdCount(InputStream xmlDocument, String requestURL) throws EBayResponseException {
        Element rootNode = parse(xmlDocument, requestURL);
        ((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace("loc", "http://www.ebayclassifiedsgroup.com/schema/location/v1");
        ((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace("cat", "http://www.ebayclassifiedsgroup.com/schema/category/v1");
        ((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace("pic", "http://www.ebayclassifiedsgroup.com/schema/picture/v1");

        return parseAdCount(rootNode);
    }

    /**
     * Selects every ad:ad under the ad:ads root through XPath and parses each one. No paging total
     * is read. No extra namespace prefixes are registered here, so the lookup relies on what the
     * namespace context already holds.
     */
    public ArrayList<EBayAd> parseFeatureAdList(InputStream xmlDocument, String requestURL) throws EBayResponseException {
        Element rootNode = parse(xmlDocument, requestURL);
        ArrayList<EBayAd> featureAdList = new ArrayList<>();
        NodeList adList = getNodeList("/ad:ads/ad:ad", rootNode);
        this.parseAdNodeList(featureAdList, adList);
        return featureAdList;
    }

    /**
     * The list is attached to the page before it is filled, and the filling goes through the same
     * local reference. The total comes from numFound, not from the list size. For example,
     * numFound 240 with 20 ad nodes gives a page with 20 ads and a total of 240. Skipped ads
     * shrink the list but not the total.
     */
    public EBayPage<EBayAd> parseAdPage(InputStream xmlDocument, String requestURL) throws EBayResponseException {
        Element rootNode = parse(xmlDocument, requestURL);
        EBayPage<EBayAd> page = new EBayPage<>();
        ArrayList<EBayAd> adList = new ArrayList<>();
        page.setList(adList);
        NodeList adNodeList = getNodeList("/ad:ads/ad:ad", rootNode);
        this.parseAdNodeList(adList, adNodeList);
        page.setTotalNumber(getIntValue("/ad:ads/types:paging/types:numFound", rootNode));

        return page;
    }

    /**
     * String counterpart of the stream parseAdPage: same XPath selections and the same paging
     * total. The string parse may additionally throw IOException.
     */
    public EBayPage<EBayAd> parseAdPage(String xmlDocumentString, String requestURL) throws EBayResponseException, IOException {
        Element rootNode = parse(xmlDocumentString, requestURL);
        EBayPage<EBayAd> page = new EBayPage<>();
        ArrayList<EBayAd> adList = new ArrayList<>();
        page.setList(adList);
        NodeList adNodeList = getNodeList("/ad:ads/ad:ad", rootNode);
        this.parseAdNodeList(adList, adNodeList);
        page.setTotalNumber(getIntValue("/ad:ads/types:paging/types:numFound", rootNode));
        return page;
    }

    /**
     * Registers the loc, cat and pic prefixes like parseAd does, then returns only the ads,
     * without a page wrapper or total count.
     */
    public ArrayList<EBayAd> parseAdList(String xmlDocumentString, String requestURL) throws EBayResponseException, IOException {
        Element rootNode = parse(xmlDocumentString, requestURL);
        ((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace("loc", "http://www.ebayclassifiedsgroup.com/schema/location/v1");
        ((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace("cat", "http://www.ebayclassifiedsgroup.com/schema/category/v1");
        ((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace("pic", "http://www.ebayclassifiedsgroup.com/schema/picture/v1");
        ArrayList<EBayAd> adList = new ArrayList<EBayAd>();
        NodeList adNodeList = getNodeList("/ad:ads/ad:ad", rootNode);
        this.parseAdNodeList(adList, adNodeList);
        return adList;
    }

    /**
     * A null node list leaves adList unchanged. Ads are appended in document order. An ad whose
     * parse throws EBayResponseException is left out, so the result can be shorter than the node
     * count. Unchecked exceptions, such as a bad TimeZone resource, are not caught here and end
     * the whole call.
     */
    private void parseAdNodeList(ArrayList<EBayAd> adList, NodeList adNodeList) {
        if (adNodeList != null) {
            for (int i = 0; i < adNodeList.getLength(); i++) {
                Element rootNode2 = (Element) adNodeList.item(i);
                try {
                    adList.add(parseAd(rootNode2));
                } catch (EBayResponseException ex) {

                }
            }
        }
    }

    /**
     * Returns the text of the first direct child named "counter:value", or an empty string when
     * there is none. Only direct children that are elements are examined.
     */
    public String parseAdCount(Element rootNode) throws EBayResponseException {

        Element nodeItem = null;
        NodeList nodeList = rootNode.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (!(nodeList.item(i) instanceof Element)) continue;
            nodeItem = (Element) nodeList.item(i);
            String nodeName = nodeItem.getTagName();
            // getTagName returns the qualified name, so the match depends on the document using
            // exactly the counter prefix. The same namespace under another prefix would not be
            // found.
            if ("counter:value".equals(nodeName)) {
                return nodeItem.getTextContent();
            }
        }
        return "";
    }

    /**
     * Builds one ad from an ad element by scanning its direct children once and dispatching on
     * each child's prefixed tag name. Unknown tags are ignored. A repeated scalar tag overwrites
     * the earlier value, while repeated list entries are appended.
     */
    public EBayAd parseAd(Element rootNode) throws EBayResponseException {

        EBayAd ad = new EBayAd();
        Element nodeItem = null;
        ArrayList<EBayLocation> adLocationList;
        adLocationList = new ArrayList<>();
        // Each collection is passed to the ad's setter first and then filled through its local
        // variable by the child loop below. An ad with no matching children therefore still has
        // these five lists set.
        ad.setLocationList(adLocationList);

        ArrayList<EBayPicture> pictureList;
        pictureList = new ArrayList<>();
        ad.setPictureList(pictureList);

        ArrayList<EBayAdAttributeForDisplay> adAttributeList;
        adAttributeList  = new ArrayList<EBayAdAttributeForDisplay>();
        ad.setAttributeList(adAttributeList);

        ArrayList<EBayFeature> featureList;
        featureList = new ArrayList<>();
        ad.setFeatureList(featureList);

        ArrayList<EBayFeatureForPostAd> featureForPostAdList;
        featureForPostAdList  = new ArrayList<EBayFeatureForPostAd>();
        ad.setFeatureForPostAdList(featureForPostAdList);

        // Prepare for calling some parser.
        EBayLocationXMLParser locationParser = new EBayLocationXMLParser(this.xpath, this.context);
        // One set of sub-parsers is created per ad. All of them share this parser's xpath, with
        // the prefixes registered by the public entry points, and its context.
        EBayCategoryXMLParser categoryParser = new EBayCategoryXMLParser(this.xpath, this.context);
        EBayPictureXMLParser pictureParser   = new EBayPictureXMLParser(this.xpath, this.context);
        EBayFeatureXMLParser featureParser   = new EBayFeatureXMLParser(this.xpath, this.context);


        // DOM getAttribute returns an empty string, not null, when the id attribute is missing.
        ad.setId(rootNode.getAttribute("id"));
        NodeList nodeList = rootNode.getChildNodes();

        // Only direct children are dispatched. Nested structures such as price, address and
        // pictures are opened by their own inner loops.
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Make sure that it is an element. Only element have the tag name and leaves will get skipped.
            if (nodeList.item(i) instanceof Element) {
                nodeItem = (Element) nodeList.item(i);
                String nodeName = nodeItem.getTagName();

                // Reads up to three parts of the price. For example, currency-iso-code holding
                // types:value CAD and amount 25 set the currency to "CAD" and the amount to "25".
                // The price type is taken from its nested types:value.
                if ("ad:price".equals(nodeName)) {

                    NodeList priceNode = nodeItem.getChildNodes();
                    for (int j = 0; j < priceNode.getLength(); j++) {

                        if (priceNode.item(j) instanceof Element) {
                            // nodeItem and nodeName are overwritten with descendants here. This
                            // works because the outer loop reloads both from nodeList at the top
                            // of each pass.
                            nodeItem = (Element) priceNode.item(j);
                            nodeName = nodeItem.getTagName();

                            if ("types:currency-iso-code".equals(nodeName)) {
                                NodeList currencyNode = nodeItem.getChildNodes();
                                for (int k = 0; k < currencyNode.getLength(); k++) {
                                    if (currencyNode.item(k) instanceof Element) {
                                        nodeItem = (Element) currencyNode.item(k);
                                        nodeName = nodeItem.getTagName();
                                        if ("types:value".equals(nodeName)) {
                                            ad.setCurrencyISOCode(nodeItem.getTextContent());
                                        }
                                    }
                                }
                            } else if ("types:amount".equals(nodeName)) {
                                if (nodeItem.getTextContent() != null) {
                                    ad.setAmount(nodeItem.getTextContent());
                                }
                            } else if ("types:price-type".equals(nodeName)) {

                                NodeList currencyNode = nodeItem.getChildNodes();
                                for (int k = 0; k < currencyNode.getLength(); k++) {
                                    if (currencyNode.item(k) instanceof Element) {
                                        nodeItem = (Element) currencyNode.item(k);
                                        nodeName = nodeItem.getTagName();

                                        if ("types:value".equals(nodeName)) {
                                            ad.setPriceType(nodeItem.getTextContent());
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else if ("ad:ad-type".equals(nodeName)) {
                    // The ad type is the text of the types:value child of ad:ad-type. If there are
                    // several, the last one wins.
                    NodeList adTypeNode = nodeItem.getChildNodes();
                    for (int j = 0; j < adTypeNode.getLength(); j++) {
                        if (adTypeNode.item(j) instanceof Element) {
                            nodeItem = (Element) adTypeNode.item(j);
                            nodeName = nodeItem.getTagName();

                            if ("types:value".equals(nodeName)) {

                                ad.setAdType(nodeItem.getTextContent());
                            }
                        }
                    }

                } else if ("ad:title".equals(nodeName)) {

                    // getTextContent joins the text of all descendants, so any markup inside the
                    // title is flattened into one string.
                    ad.setTitle(nodeItem.getTextContent());

                } else if ("ad:description".equals(nodeName)) {

                    ad.setDescription(nodeItem.getTextContent());

                } else if ("ad:ad-address".equals(nodeName)) {

                    // Coordinates and the full address are each optional. A missing child leaves
                    // that field as the ad object's default.
                    NodeList adAddressNode = nodeItem.getChildNodes();
                    for (int j = 0; j < adAddressNode.getLength(); j++) {
                        if (adAddressNode.item(j) instanceof Element) {
                            nodeItem = (Element) adAddressNode.item(j);
                            nodeName = nodeItem.getTagName();

                            if ("types:longitude".equals(nodeName)) {

                                // Only text that UIUtils.isNumeric accepts is parsed. Other text
                                // leaves the longitude unset instead of reaching
                                // Double.parseDouble.
                                if (UIUtils.isNumeric(nodeItem.getTextContent())) {
                                    ad.setLongitude(Double.parseDouble(nodeItem.getTextContent()));
                                }
                            } else if ("types:latitude".equals(nodeName)) {

                                // Same guard as the longitude: the latitude is parsed only when
                                // UIUtils.isNumeric accepts the text.
                                if (UIUtils.isNumeric(nodeItem.getTextContent())) {
                                    ad.setLatitude(Double.parseDouble(nodeItem.getTextContent()));
                                }
                            } else if ("types:full-address".equals(nodeName)) {

                                if (nodeItem.getTextContent() != null) {
                                    ad.setFullAddress(nodeItem.getTextContent());
                                }
                            }
                        }
                    }

                } else if ("ad:user-id".equals(nodeName)) {

                    // The user image URL puts the user id in the path and appends a fresh
                    // Math.random() value as the t query parameter. Two parses of the same ad
                    // therefore produce different image strings.
                    ad.setUserId(nodeItem.getTextContent());
                    if (ad.getUserId() != null) {
                        String imageUrl = "https://profile.classifieds.example/api/users/" + ad.getUserId() + "/files/profilePic/small?t=" + Math.random();
                        ad.setUserImage(imageUrl);
                    }
                } else if ("ad:email".equals(nodeName)) {

                    ad.setEmail(nodeItem.getTextContent());
                } else if ("ad:poster-contact-name".equals(nodeName)) {

                    ad.setPosterContactName(nodeItem.getTextContent());
                } else if ("ad:phone".equals(nodeName)) {

                    ad.setPhone(nodeItem.getTextContent());
                } else if ("ad:view-ad-count".equals(nodeName)) {

                    // Only text that UIUtils.isInteger accepts is converted. Anything else leaves
                    // the view count at its default.
                    if (UIUtils.isInteger(nodeItem.getTextContent())) {
                        ad.setViewAdCount(Integer.valueOf(nodeItem.getTextContent()));
                    }
                } else if ("ad:creation-date-time".equals(nodeName)) {

                    // The TimeZone string resource must hold an integer. Otherwise
                    // Integer.parseInt throws NumberFormatException, which is unchecked and
                    // escapes this method.
                    ad.setCreationDatetime(DateUtils.parseBolt(nodeItem.getTextContent(), Integer.parseInt(this.context.getString(R.string.TimeZone))));
                } else if ("ad:start-date-time".equals(nodeName)) {

                    ad.setStartDatetime(DateUtils.parseBolt(nodeItem.getTextContent(), Integer.parseInt(this.context.getString(R.string.TimeZone))));
                } else if ("ad:end-date-time".equals(nodeName)) {

                    ad.setEndDatetime(DateUtils.parseBolt(nodeItem.getTextContent(), Integer.parseInt(this.context.getString(R.string.TimeZone))));
                } else if ("cat:category".equals(nodeName)) {

                    // The whole cat:category element goes to the category sub-parser, which uses
                    // the shared xpath with the cat prefix.
                    ad.setCategory(categoryParser.parseCategory(nodeItem));
                } else if ("loc:locations".equals(nodeName)) {
                    NodeList locationsNode = nodeItem.getChildNodes();
                    for (int j = 0; j < locationsNode.getLength(); j++) {
                        if (locationsNode.item(j) instanceof Element) {
                            nodeItem = (Element) locationsNode.item(j);
                            nodeName = nodeItem.getTagName();
                            // Only loc:location children become locations, added in document
                            // order. Other children of loc:locations are skipped.
                            if ("loc:location".equals(nodeName)) {
                                adLocationList.add(locationParser.parseLocation(nodeItem));
                            }
                        }
                    }

                }
                else if ("ad:link".equals(nodeName)) {
                    // A missing rel or href attribute comes back from getAttribute as an empty
                    // string. The switch therefore never receives null, and an unknown or empty
                    // rel matches no case.
                    String linkAttributeValue = nodeItem.getAttribute("rel");
                    String hrefAttributeValue = nodeItem.getAttribute("href");

                    switch (linkAttributeValue) {
                        case "self":
                            ad.setSelfLink(hrefAttributeValue);
                            break;
                        case "self-user":
                            ad.setSelfUserLink(hrefAttributeValue);
                            break;
                        case "self-public-website":
                            ad.setSelfPublicWebsiteLink(hrefAttributeValue);
                            break;
                    }


                } else if ("pic:pictures".equals(nodeName)) {
                    NodeList picturesNode = nodeItem.getChildNodes();
                    for (int j = 0; j < picturesNode.getLength(); j++) {
                        if (picturesNode.item(j) instanceof Element) {
                            nodeItem = (Element) picturesNode.item(j);
                            nodeName = nodeItem.getTagName();
                            // Each pic:picture is parsed by the picture sub-parser and appended in
                            // document order.
                            if ("pic:picture".equals(nodeName)) {
                                pictureList.add(pictureParser.parsePicture(nodeItem));
                            }
                        }
                    }

                } else if ("feat:features-active".equals(nodeName)) {
                    NodeList featureNode = nodeItem.getChildNodes();
                    for (int j = 0; j < featureNode.getLength(); j++) {
                        if (featureNode.item(j) instanceof Element) {
                            nodeItem = (Element) featureNode.item(j);
                            nodeName = nodeItem.getTagName();
                            if ("feat:feature-active".equals(nodeName)) {
                                // Active features go through parseFeature. Post-ad feature groups
                                // under feature:features go through parseFeatureForPostAd into a
                                // separate list.
                                featureList.add(featureParser.parseFeature(nodeItem));
                            }
                        }
                    }

                } else if ("feature:features".equals(nodeName)) {
                    NodeList featureForPostAdNode = nodeItem.getChildNodes();
                    for (int j = 0; j < featureForPostAdNode.getLength(); j++) {
                        if (featureForPostAdNode.item(j) instanceof Element) {
                            nodeItem = (Element) featureForPostAdNode.item(j);
                            nodeName = nodeItem.getTagName();
                            if ("feature:feature-group".equals(nodeName)) {
                                // Only feature:feature-group children are read. Each becomes one
                                // entry in the post-ad feature list.
                                featureForPostAdList.add(featureParser.parseFeatureForPostAd(nodeItem));
                            }
                        }
                    }

                } else if ("attr:attributes".equals(nodeName)) {
                    // Each attr:attribute gets its label and name from its own attributes. Its
                    // localized value comes from the localized-label attribute of attr:value, not
                    // from its text, while the search value is the text of attr:search-value. For
                    // example, an attribute with name "x", localized-label "Y", a value labelled
                    // "Z" and search-value text "q" gives label Y, name x, value Z and search
                    // value q.
                    NodeList attributeListNode = nodeItem.getChildNodes();
                    Element element = null;
                    for (int j = 0; j < attributeListNode.getLength(); j++) {
                        if (attributeListNode.item(j) instanceof Element) {
                            nodeItem = (Element) attributeListNode.item(j);
                            nodeName = nodeItem.getTagName();
                            if ("attr:attribute".equals(nodeName)) {

                                EBayAdAttributeForDisplay adAttribute = new EBayAdAttributeForDisplay();

                                String localizedLabel = nodeItem.getAttribute("localized-label");
                                String name = nodeItem.getAttribute("name");
                                adAttribute.setLocalizedLabel(localizedLabel);
                                adAttribute.setName(name);

                                for (int k = 0; k < nodeItem.getChildNodes().getLength(); k++) {
                                    if (nodeItem.getChildNodes().item(k) instanceof Element) {
                                        element = (Element) nodeItem.getChildNodes().item(k);
                                        nodeName = element.getTagName();
                                        if ("attr:value".equals(nodeName)) {

                                            localizedLabel = element.getAttribute("localized-label");
                                            adAttribute.setLocalizedValue(localizedLabel);
                                        } else if ("attr:search-value".equals(nodeName)) {
                                            adAttribute.setSearchValue(element.getTextContent());
                                        }
                                    }
                                }
                                // The attribute is added even when it has no value or search-value
                                // children, leaving those fields unset.
                                adAttributeList.add(adAttribute);
                            }
                        }
                    }
                }
            }
        }
        return ad;
    }


    /**
     * The page is returned without a total count. If "ads" is missing or the text is not valid
     * JSON, the exception is printed and a page with an empty list is returned.
     */
    public EBayPage parseJSONAdList(String request, String requestURL) throws EBayResponseException {
        EBayPage page = new EBayPage();
        ArrayList<EBayAd> adList = new ArrayList<>();
        page.setList(adList);
        try {
            JSONObject jsonObject = new JSONObject(request);
            JSONArray collections = jsonObject.getJSONArray("ads");
            for (int i = 0; i < collections.length(); i++) {
                // If an array element is not an object, getJSONObject throws and the loop stops.
                // The page keeps the ads collected before that point. Ads that parseAd rejects
                // come back as null and are skipped.
                EBayAd ad = parseAd(collections.getJSONObject(i));
                if (ad != null) adList.add(ad);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return page;
    }

    /**
     * Builds an ad from one JSON ad object. Most values are wrapped as {"value": ...}. Any
     * JSONException, such as a missing required key or a wrong type, is printed, and the method
     * returns null instead of a partial ad.
     */
    public EBayAd parseAd(JSONObject jsonAd) {
        EBayAd ad = new EBayAd();

        try {
            ArrayList<EBayLocation> adLocationList;
            adLocationList = new ArrayList<>();
            ad.setLocationList(adLocationList);

            ArrayList<EBayPicture> pictureList;
            pictureList = new ArrayList<>();
            ad.setPictureList(pictureList);

            ArrayList<EBayAdAttributeForDisplay> adAttributeList;
            adAttributeList  = new ArrayList<>();
            ad.setAttributeList(adAttributeList);

            ArrayList<EBayFeature> featureList;
            featureList = new ArrayList<>();
            ad.setFeatureList(featureList);

            ArrayList<EBayFeatureForPostAd> featureForPostAdList;
            featureForPostAdList  = new ArrayList<>();
            ad.setFeatureForPostAdList(featureForPostAdList);

            // email, id, title, description and creation-date-time are read without a has() check,
            // so an ad missing any of them yields null. id is the only plain string; the others
            // are read from their nested value.
            ad.setEmail(jsonAd.getJSONObject("email").getString("value"));
            ad.setId(jsonAd.getString("id"));
            ad.setTitle(jsonAd.getJSONObject("title").getString("value"));
            // user-id is optional. When present, the image URL is built the same way as in the XML
            // path, with a new random t value.
            if (jsonAd.has("user-id") )
            {
                ad.setUserId(jsonAd.getJSONObject("user-id").getString("value"));
                String imageUrl = "https://profile.classifieds.example/api/users/" + ad.getUserId() + "/files/profilePic/small?t=" + Math.random();
                ad.setUserImage(imageUrl);
            }
            ad.setDescription(jsonAd.getJSONObject("description").getString("value"));
            // Each address part is read only when present and an object. A latitude or longitude
            // whose value is not a number makes Double.parseDouble throw NumberFormatException,
            // which the JSONException handler does not catch.
            if (jsonAd.has("ad-address") )
            {
                JSONObject adAddressJSON = jsonAd.getJSONObject("ad-address");
                if (jsonAd.getJSONObject("ad-address").has("full-address")) {
                    if (jsonAd.getJSONObject("ad-address").get("full-address") instanceof JSONObject)
                    {
                        ad.setFullAddress(jsonAd.getJSONObject("ad-address").getJSONObject("full-address").getString("value"));
                    }
                }
                if ( adAddressJSON.has("latitude")  &&
                        adAddressJSON.get("latitude") instanceof JSONObject) {
                    ad.setLatitude(Double.parseDouble(jsonAd.getJSONObject("ad-address").getJSONObject("latitude").getString("value")));
                }
                if ( adAddressJSON.has("longitude")  &&
                        adAddressJSON.get("longitude") instanceof JSONObject) {
                    ad.setLongitude(Double.parseDouble(jsonAd.getJSONObject("ad-address").getJSONObject("longitude").getString("value")));
                }


            }
                 // The creation date is required and converted with the integer offset from the
                 // TimeZone resource, like the XML path.
                 ad.setCreationDatetime(DateUtils.parseBolt(jsonAd.getJSONObject("creation-date-time").getString("value"), Integer.parseInt(this.context.getString(R.string.TimeZone))));

            // Without a price key, the price type defaults to "PLEASE_CONTACT". A price that is
            // present but not an object leaves all price fields unset.
            if ( jsonAd.has("price")) {
                Object priceJSON = jsonAd.get("price");
                if (priceJSON instanceof JSONObject) {
                    JSONObject currencyJSON = jsonAd.getJSONObject("price");
                    if (currencyJSON.has("currency-iso-code") &&  currencyJSON.get("currency-iso-code") instanceof JSONObject)
                    {
                        ad.setCurrencyISOCode((currencyJSON.getJSONObject("currency-iso-code").getString("value")));
                    }
                    if (currencyJSON.has("amount") && currencyJSON.get("amount") instanceof JSONObject) {
                        ad.setAmount(currencyJSON.getJSONObject("amount").getString("value"));
                    }
                    if (currencyJSON.has("price-type") && currencyJSON.get("price-type") instanceof JSONObject){
                        // Unlike currency and amount, the price type is nested one level deeper.
                        // For example, {"price-type":{"value":{"value":"FIXED"}}} sets "FIXED".
                        ad.setPriceType(currencyJSON.getJSONObject("price-type").getJSONObject("value").getString("value"));
                    }
                }
            }
            else
            {
                ad.setPriceType("PLEASE_CONTACT");
            }

            if ( jsonAd.has("view-ad-count") &&
                    jsonAd.get("view-ad-count") instanceof JSONObject )
            {
                // getInt converts the value when it is a number or numeric text. Anything else
                // throws JSONException and drops the ad.
                ad.setViewAdCount(jsonAd.getJSONObject("view-ad-count").getInt("value"));
            }
            if ( jsonAd.has("start-date-time") &&
                    jsonAd.get("start-date-time") instanceof JSONObject )
            {
                // The start and end dates are optional and read only when present as objects,
                // using the same time-zone offset as the creation date.
                ad.setStartDatetime(DateUtils.parseBolt(jsonAd.getJSONObject("start-date-time").getString("value"), Integer.parseInt(this.context.getString(R.string.TimeZone))));
            }
            if ( jsonAd.has("end-date-time") &&
                    jsonAd.get("end-date-time") instanceof JSONObject )
            {
                ad.setEndDatetime(DateUtils.parseBolt(jsonAd.getJSONObject("end-date-time").getString("value"), Integer.parseInt(this.context.getString(R.string.TimeZone))));
            }

            if ( jsonAd.has("features-active") )
            {
            }

            if ( jsonAd.has("category")) {

                EBayCategoryJSONParser categoryJSONParser = new EBayCategoryJSONParser(this.context);
                // A new category JSON parser is created for each ad that has a category. The
                // category must be an object, or the ad is dropped.
                ad.setCategory(categoryJSONParser.parseCategoryFromJson(jsonAd.getJSONObject("category")));
            }

            // Only a single location object is turned into a location. id is read as a plain
            // string; id-name and localized-name come from nested value. Longitude and latitude
            // are read as doubles and narrowed to float.
            if ( jsonAd.has("locations") && jsonAd.getJSONObject("locations").has("location")) {
                Object location = jsonAd.getJSONObject("locations").get("location");

                if (location instanceof JSONObject) {
                    JSONObject locationJSON = jsonAd.getJSONObject("locations").getJSONObject("location");
                    EBayLocation eBayLocation = new EBayLocation();

                    if (locationJSON.has("id") )
                    {
                        eBayLocation.setId(locationJSON.getString("id"));
                    }
                    if (locationJSON.has("id-name")) {
                        eBayLocation.setIdName(locationJSON.getJSONObject("id-name").getString("value"));
                    }
                    if (locationJSON.has("localized-name")) {
                        eBayLocation.setLocalizedName(locationJSON.getJSONObject("localized-name").getString("value"));
                    }
                    if (locationJSON.has("longitude")) {
                        eBayLocation.setLongitude((float) locationJSON.getJSONObject("longitude").getDouble("value"));
                    }
                    if (locationJSON.has("latitude")) {
                        eBayLocation.setLatitude((float) locationJSON.getJSONObject("latitude").getDouble("value"));
                    }

                    // The location is appended to the list created at the top, which is then
                    // passed to the setter again.
                    adLocationList.add(eBayLocation);
                    ad.setLocationList(adLocationList);

                } else if (location instanceof JSONArray) {
                }
            }

            // A single attribute object needs localized-label and name as plain strings, plus
            // search-value.value. The localized value is optional and taken only when value.value
            // exists.
            if ( jsonAd.has("attributes") && jsonAd.get("attributes") instanceof JSONObject  )
            {
                JSONObject jasonAdAttributes = jsonAd.getJSONObject("attributes");
                Object attributes = jasonAdAttributes.get("attribute");
                if (attributes instanceof JSONObject) {
                    JSONObject attribute = jasonAdAttributes.getJSONObject("attribute");
                    EBayAdAttributeForDisplay adAttribute = new EBayAdAttributeForDisplay();
                    adAttribute.setLocalizedLabel(attribute.getString("localized-label"));
                    adAttribute.setName(attribute.getString("name"));
                    if (attribute.has("value") && attribute.getJSONObject("value").has("value"))
                    {
                        adAttribute.setLocalizedValue(attribute.getJSONObject("value").getString("value"));
                    }
                    adAttribute.setSearchValue(attribute.getJSONObject("search-value").getString("value"));
                    adAttributeList.add(adAttribute);
                    ad.setAttributeList(adAttributeList);
                } else if (attributes instanceof JSONArray) {

                    JSONArray attributeList = jasonAdAttributes.getJSONArray("attribute");
                }
            }

            // link must be an array of objects, each with rel and href strings. A single object or
            // a missing key throws and drops the whole ad. Unknown rel values are ignored.
            if ( jsonAd.has("link"))
            {
                JSONArray linkJSONArray = jsonAd.getJSONArray("link");
                for (int i = 0; i < linkJSONArray.length(); i++) {
                    JSONObject linkJSON = linkJSONArray.getJSONObject(i);
                    String linkAttributeValue = linkJSON.getString("rel");
                    String hrefAttributeValue = linkJSON.getString("href");
                    switch (linkAttributeValue) {
                        case "self":
                            ad.setSelfLink(hrefAttributeValue);
                            break;
                        case "self-user":
                            ad.setSelfUserLink(hrefAttributeValue);
                            break;
                        case "self-public-website":
                            ad.setSelfPublicWebsiteLink(hrefAttributeValue);
                            break;
                    }
                }
            }
            // When pictures is an object, its picture key must be an array, and each picture needs
            // a link array. Each link's rel picks one of six sizes for its href. A picture is
            // appended even if none of its rel values match.
            if ( jsonAd.has("pictures") )
            {
                Object pictures = jsonAd.get("pictures");
                if (pictures instanceof JSONObject) {
                    JSONObject picturesJSON = jsonAd.getJSONObject("pictures");
                    JSONArray pictureCollection = picturesJSON.getJSONArray("picture");
                    for (int i = 0; i < pictureCollection.length(); i++) {
                        JSONObject picture = pictureCollection.getJSONObject(i);
                        JSONArray pictureCollectionlinks = picture.getJSONArray("link");
                        EBayPicture ebayPicture = new EBayPicture();
                        Log.d("collection json: " + pictureCollectionlinks.toString());


                        // get the links
                        for (int j = 0; j < pictureCollectionlinks.length(); j++) {
                            String relTypeNode = pictureCollectionlinks.getJSONObject(j).getString("rel");
                            switch (relTypeNode) {

                                case "normal":
                                    ebayPicture.setNormal((pictureCollectionlinks.getJSONObject(j).getString("href")));
                                    break;
                                case "large":
                                    ebayPicture.setLarge(pictureCollectionlinks.getJSONObject(j).getString("href"));
                                    break;
                                case "extraLarge":
                                    ebayPicture.setExtraLarge(pictureCollectionlinks.getJSONObject(j).getString("href"));
                                    break;
                                case "thumbnail":
                                    ebayPicture.setThumbnail(pictureCollectionlinks.getJSONObject(j).getString("href"));
                                    break;
                                case "teaser":
                                    ebayPicture.setTeaser(pictureCollectionlinks.getJSONObject(j).getString("href"));
                                    break;
                                case "srpd":
                                    ebayPicture.setSRPD(pictureCollectionlinks.getJSONObject(j).getString("href"));
                                    break;
                            }
                        }
                        pictureList.add(ebayPicture);
                    }
                } else if (pictures instanceof JSONArray) {
                }
            }

            return ad;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException. The caller must treat null as an ad that could not
        // be parsed.
        return null;
    }


}
