/*
 * Builds EBayLocation trees from a location XML response using DOM and the XPath support inherited
 * from EBayXMLParser. The two public parseLocationList overloads let the superclass turn a stream
 * or a string into a root element, then share the private overload. That overload registers the
 * "loc" namespace prefix, picks the XPath for the top-level locations and converts each match with
 * parseLocation. parseLocation walks direct child elements by tag name and recurses on nested
 * location elements, so the result is the full hierarchy with parent links.
 */
package com.ebay.kijiji.parser.location;

import android.content.Context;

import com.ebay.kijiji.model.location.EBayLocation;
import com.ebay.kijiji.network.EBayAPINamespaceContext;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.parser.xml.EBayXMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EBayLocationXMLParser extends EBayXMLParser {

	public EBayLocationXMLParser(final Context context) {
		super(context);
	}

	public EBayLocationXMLParser(final XPath xpathNavigator, final Context context) {
		super(xpathNavigator, context);
	}

	/**
	 * The children list is attached before the loop, so recursive calls add into the same list the
	 * location already holds. Tag names are compared literally with the "loc:" prefix, so elements
	 * under any other prefix, or in a default namespace, are ignored.
	 */
	public EBayLocation parseLocation(final Element locationNode) throws EBayResponseException {
		EBayLocation location = new EBayLocation();
		location.setId(locationNode.getAttribute("id"));
		ArrayList<EBayLocation> subLocations = new ArrayList<EBayLocation>();
		location.setChildren(subLocations);

		NodeList nodes = locationNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {

			// Only element children are considered; whitespace text and comment nodes between them
			// are skipped.
			if (nodes.item(i) instanceof Element) {
				Element node = (Element) nodes.item(i);
				if ("loc:id-name".equals(node.getTagName())) {
					location.setIdName(node.getTextContent());
				}
				else if ("loc:localized-name".equals(node.getTagName())) {
					location.setLocalizedName(node.getTextContent());
				}
				else if ("loc:longitude".equals(node.getTagName())) {
					// Float.parseFloat throws NumberFormatException on non-numeric or empty text,
					// and nothing here catches it. Unlike the JSON parsers, bad coordinates
					// therefore abort the whole parse.
					location.setLongitude(Float.parseFloat(node.getTextContent()));
				}
				else if ("loc:latitude".equals(node.getTagName())) {
					location.setLatitude(Float.parseFloat(node.getTextContent()));
				}
				else if("loc:location".equals(node.getTagName())) {
					// Recursion depth equals the nesting depth of loc:location elements in the
					// document.
					EBayLocation subLocation = parseLocation(node);
					subLocation.setParent(location);
					subLocations.add(subLocation);
				}
			}
		}

		return location;
	}

	public ArrayList<EBayLocation> parseLocationList(final InputStream inStream, final String apiName) throws EBayResponseException {
		Element rootElement = super.parse(inStream, apiName);
		ArrayList<EBayLocation> list = parseLocationList(rootElement);
		return list;
	}
	
	public ArrayList<EBayLocation> parseLocationList(final String response, final String apiName) throws EBayResponseException, IOException {
		Element rootElement = super.parse(response, apiName);
		ArrayList<EBayLocation> list = parseLocationList(rootElement);
		return list;
	}

	/**
	 * Both XPath queries below use the "loc:" prefix, so it must be registered on the shared
	 * XPath's namespace context first. The cast requires that context to be an
	 * EBayAPINamespaceContext.
	 */
	private ArrayList<EBayLocation> parseLocationList(final Element rootElement) throws EBayResponseException {
		((EBayAPINamespaceContext) this.xpath.getNamespaceContext()).putNameSpace("loc", "http://www.ebayclassifiedsgroup.com/schema/location/v1");

		ArrayList<EBayLocation> list = new ArrayList<EBayLocation>();

		String locationsPath = "/loc:locations";
		// A root wrapped in loc:locations yields its location children. Otherwise the root itself
		// is treated as a single location, e.g. a response whose root is one loc:location gives a
		// one-element list. Both paths are absolute, so they are resolved from the document root.
		String locationPath = getNodeList(locationsPath, rootElement).getLength() > 0 ? "/loc:locations/loc:location" : "/loc:location"; 

		NodeList nodes = this.getNodeList(locationPath, rootElement);
		if (nodes == null) return list;
		for (int i = 0; i < nodes.getLength(); i++) {
			// Each match is cast to Element, which holds because both paths select elements only.
			list.add(this.parseLocation((Element) nodes.item(i)));
		}
		return list;
	}
}
