/*
 * Collects attributes under one group, indexes them by name and splits them by requirement level,
 * and keeps dependent value tables keyed by parent and child attribute names. addAttribute fills
 * the list, the map and one of the two requirement lists in one call, and getAttributeList
 * rebuilds the order from those two lists.
 */
package com.ebay.kijiji.model.ad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EBayAdAttributeGroup extends EBayAdAttribute {
	
	private List<EBayAdAttribute> attributeList;
	private Map<String, EBayAdAttribute> attributeMap;
	private Map<String, EBayDependentAttribute> dependentAttributeMap;

    private List<EBayAdAttribute> requiredAttributeList;
    private List<EBayAdAttribute> optionalAttributeList;

    public EBayAdAttributeGroup(){
		attributeList = new ArrayList<EBayAdAttribute>();
		attributeMap = new HashMap<String, EBayAdAttribute>();
		dependentAttributeMap = new HashMap<String, EBayDependentAttribute>();

        requiredAttributeList = new ArrayList<EBayAdAttribute>();
        optionalAttributeList = new ArrayList<EBayAdAttribute>();
	}
	
	public void addAttribute(EBayAdAttribute attribute){
		attributeList.add(attribute);


        // A null write is filed as required here.
        if(attribute.getWrite() == null || AD_ATTRIBUTE_SUPPORT_REQUIRED.equals(attribute.getWrite())) {
            requiredAttributeList.add(attribute);
        }else{
            optionalAttributeList.add(attribute);
        }

		// A duplicate name replaces the map entry, but both objects stay in the lists.
		attributeMap.put(attribute.getName(), attribute);
	}
	
	public EBayAdAttribute getAttribute(String attributeName){
		return attributeMap.get(attributeName);
	}
	
	public void addDependentAttribute(String parentName, String attributeName, EBayDependentAttribute dependentAttribute){
		String key = genKey(parentName, attributeName);
		dependentAttributeMap.put(key, dependentAttribute);
	}
	
	public EBayDependentAttribute getDependentAttribute(String parentName, String attributeName){
		String key = genKey(parentName, attributeName);
		return dependentAttributeMap.get(key);
	}
	
	/**
	 * Joins the names with a hyphen, e.g. parent "a" and attribute "b" give "a-b"; a null part
	 * becomes the text "null".
	 */
	private String genKey(String parentName, String attributeName){
		return parentName + "-" + attributeName;
	}
	
	/**
	 * Returns a fresh list with required before optional, each in insertion order; adding optional
	 * A and then required B yields [B, A].
	 */
	public List<EBayAdAttribute> getAttributeList(){
		List<EBayAdAttribute> attributes = new ArrayList<EBayAdAttribute>();
		attributes.addAll(requiredAttributeList);
		attributes.addAll(optionalAttributeList);

		return attributes;
	}

	@Override
	public String toString() {
		return "EBayAdAttributeGroup [attributeList=" + attributeList
				+ ", dependentAttributeMap=" + dependentAttributeMap + "]";
	}
	
}
