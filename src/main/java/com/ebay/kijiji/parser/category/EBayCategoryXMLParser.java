/*
 * Parses category XML through the DOM into EBayCategory trees. Each parseCategoryList overload
 * parses its input through the base parser and registers the "cat" namespace prefix so the XPath
 * query resolves. It then selects the top-level categories and hands each one to parseCategory,
 * which recurses through nested cat:category elements. Categories whose localized name contains
 * '@' are dropped at every level. The two overloads differ only in whether they take a stream or a
 * string.
 */
package com.ebay.kijiji.parser.category;

import android.content.Context;

import com.ebay.kijiji.R;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.network.EBayAPINamespaceContext;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.parser.xml.EBayXMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provide function to parse Category data returned by XML format.
 */
public class EBayCategoryXMLParser extends EBayXMLParser {

	public EBayCategoryXMLParser(Context context) {
		super(context);
	}

	public EBayCategoryXMLParser(XPath xpath, Context context) {
		super(xpath, context);
	}

	public EBayCategory parseCategory(Element categoryEl) {
		EBayCategory category = new EBayCategory();
		// Per the DOM API, getAttribute gives an empty string when the id attribute is absent.
		category.setId(categoryEl.getAttribute("id"));

		List<EBayCategory> categoryList = new ArrayList<EBayCategory>();

		final NodeList nodes = categoryEl.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			final Node n = nodes.item(i);
			if (n instanceof Element) {
				final Element e = (Element) nodes.item(i);
				// Matching uses the qualified tag name, prefix included, so only elements written
				// with the "cat:" prefix are recognised.
				if ("cat:id-name".equals(e.getTagName())) {
					category.setIdName(e.getTextContent());
				} else if ("cat:localized-name".equals(e.getTagName())) {
					// As in the JSON parser, the resource "classifieds" label is shown as the "all
					// categories" label.
					if (e.getTextContent().equals(context.getString(R.string.classifieds))) {
						category.setLocalizedName(context.getString(R.string.all_categories));
					} else {
						category.setLocalizedName(e.getTextContent());
					}
				} else if ("cat:children-count".equals(e.getTagName())) {
					try {
						// A non-numeric count is caught and leaves the count unset, which also
						// stops the children from being attached below.
						category.setChildrenCount(Integer.parseInt(e.getTextContent()));
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				} else if ("cat:category".equals(e.getTagName())) {
					// Recurses first, so the child's own subtree and its '@' filtering are
					// finished before it is linked to this category.
					EBayCategory childCategory = parseCategory(e);
					childCategory.setParent(category);
					// Child categories whose localized name contains '@'
					// are skipped.
					if (!childCategory.getLocalizedName().contains("@")) {
						categoryList.add(childCategory);
					}
				}
			}
		}
		// Children are attached only when a positive count was read. With a count of 0, or no
		// count element, any parsed children are discarded and getChildren stays at its default.
		if (category.getChildrenCount() != null
				&& category.getChildrenCount() > 0) {
			 category.setChildren(categoryList);
		}
		return category;
	}

	public ArrayList<EBayCategory> parseCategoryList(InputStream is,
			String characterSet) throws EBayResponseException {
		ArrayList<EBayCategory> categories = new ArrayList<EBayCategory>();

		final Element categoryEl = parse(is, characterSet);

		((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace(
				"cat",
				"http://www.ebayclassifiedsgroup.com/schema/category/v1");

		// An absolute path from the document root, so only categories directly under
		// cat:categories are selected here; deeper ones come from recursion.
		final NodeList nodes = getNodeList(
				"/cat:categories/cat:category", categoryEl);

		for (int i = 0; i < nodes.getLength(); i++) {
			final Element nodeEl = (Element) nodes.item(i);
			EBayCategory parentCategory = parseCategory(nodeEl);
			if (parentCategory != null
					&& !parentCategory.getLocalizedName().contains("@")) {
				categories.add(parentCategory);
			}
		}
		return categories;
	}

	/**
	 * Same steps as the stream overload, for XML already held in a string.
	 */
	public ArrayList<EBayCategory> parseCategoryList(String xmlString,
			String characterSet) throws EBayResponseException, IOException {
		final Element categoryEl = parse(xmlString, characterSet);

		((EBayAPINamespaceContext) xpath.getNamespaceContext()).putNameSpace(
				"cat",
				"http://www.ebayclassifiedsgroup.com/schema/category/v1");

		ArrayList<EBayCategory> categories = new ArrayList<EBayCategory>();

		final NodeList nodes = getNodeList(
				"/cat:categories/cat:category", categoryEl);

		for (int i = 0; i < nodes.getLength(); i++) {
			final Element nodeEl = (Element) nodes.item(i);
			EBayCategory parentCategory = parseCategory(nodeEl);
			if (parentCategory != null
					&& !parentCategory.getLocalizedName().contains("@")) {
				categories.add(parentCategory);
			}
		}
		return categories;
	}
}
