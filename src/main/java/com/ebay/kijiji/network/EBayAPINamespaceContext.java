/*
 * Resolves XML namespace prefixes to URIs for javax.xml lookups such as XPath, using a map that
 * the constructor seeds with a fixed set of prefixes. putNameSpace adds or replaces entries
 * afterwards and getNamespaceURI reads them, while the reverse lookups getPrefix and getPrefixes
 * do not consult the map.
 */
package com.ebay.kijiji.network;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

/**
 * All NameSpace used in Xml
 */

public class EBayAPINamespaceContext implements NamespaceContext {
	/**
	 * Keyed by prefix; a later put with an existing prefix replaces its URI, so the last
	 * registration for a prefix is the one resolved.
	 */
	private Map<String, String> nameSpaceMap = new HashMap<String, String>();

	public EBayAPINamespaceContext() {
		nameSpaceMap.put("user", "http://www.ebayclassifiedsgroup.com/schema/user/v1");
		nameSpaceMap.put("types", "http://www.ebayclassifiedsgroup.com/schema/types/v1");
		nameSpaceMap.put("ad", "http://www.ebayclassifiedsgroup.com/schema/ad/v1");
		nameSpaceMap.put("cat", "http://www.ebayclassifiedsgroup.com/schema/category/v1");
		nameSpaceMap.put("loc", "http://www.ebayclassifiedsgroup.com/schema/location/v1");
		nameSpaceMap.put("pic", "http://www.ebayclassifiedsgroup.com/schema/picture/v1");
		nameSpaceMap.put("app", "http://www.ebayclassifiedsgroup.com/schema/application/v1");
		nameSpaceMap.put("fmod", "http://www.ebayclassifiedsgroup.com/schema/fmod/v1");
		nameSpaceMap.put("fpage", "http://www.ebayclassifiedsgroup.com/schema/fpage/v1");
		nameSpaceMap.put("order", "http://www.ebayclassifiedsgroup.com/schema/order/v1");
		nameSpaceMap.put("item", "http://www.ebayclassifiedsgroup.com/schema/item/v1");
		nameSpaceMap.put("attr", "http://www.ebayclassifiedsgroup.com/schema/attribute/v1");
		nameSpaceMap.put("rate", "http://www.ebayclassifiedsgroup.com/schema/rate/v1");
		nameSpaceMap.put("reply", "http://www.ebayclassifiedsgroup.com/schema/reply/v1");
		nameSpaceMap.put("feed", "http://www.ebayclassifiedsgroup.com/schema/feed/v1");
		
		nameSpaceMap.put("ns11", "http://www.ebayclassifiedsgroup.com/schema/partner/v1");
		nameSpaceMap.put("ns12", "http://www.ebayclassifiedsgroup.com/schema/profile/v1");
		nameSpaceMap.put("feature", "http://www.ebayclassifiedsgroup.com/schema/feature/v1");
		nameSpaceMap.put("order", "http://www.ebayclassifiedsgroup.com/schema/order/v1");
	}
	
	/**
	 * Registers an extra prefix or overrides a seeded one; only lookups made after this call see
	 * the change.
	 */
	public void putNameSpace(String prefix, String namespaceUri) {
		nameSpaceMap.put(prefix,  namespaceUri);
	}
	
	@Override
	public String getNamespaceURI(String prefix) { 
		// A null prefix is rejected with NullPointerException, while an unknown prefix resolves to
		// the empty string rather than null, which XML APIs treat as no namespace.
		if (prefix == null) {
            throw new NullPointerException("null prefix");
        }
        String namespaceUri = nameSpaceMap.get(prefix);
        if (namespaceUri != null) {
            return namespaceUri;
        }
        
        return ""; 
	}
	
	@Override
	public String getPrefix(String namespaceURI) {
		return null;
	}
	
	@Override
	public Iterator getPrefixes(String namespaceURI) {
		return null; 
	}
}
