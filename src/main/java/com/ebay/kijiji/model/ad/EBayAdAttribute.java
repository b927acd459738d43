/*
 * Holds one ad attribute's metadata and the user's choice: label, type code, requirement level in
 * write, name, parent and dependent names, allowed values, plus the chosen value and its display
 * text. The string constants give the type codes, requirement levels and attribute keys that
 * callers compare against, and getSupportValueForValue ties the chosen value back to its
 * allowed-value entry.
 */
package com.ebay.kijiji.model.ad;

import java.io.Serializable;
import java.util.List;

public class EBayAdAttribute implements Serializable {
	
	public static final String AD_ATTRIBUTE_TYPE_STRING = "STRING";
	public static final String AD_ATTRIBUTE_TYPE_DATETIME = "DATE";
	public static final String AD_ATTRIBUTE_TYPE_ENUM = "ENUM";
	public static final String AD_ATTRIBUTE_TYPE_INTEGER = "INTEGER";
	public static final String AD_ATTRIBUTE_TYPE_FLOAT = "FLOAT";
	public static final String AD_ATTRIBUTE_TYPE_DECIMAL = "DECIMAL";
	public static final String AD_ATTRIBUTE_TYPE_LONG = "LONG";

    /**
     * Values expected in the write field; isRequired checks only the first of them.
     */
    public static final String AD_ATTRIBUTE_SUPPORT_REQUIRED = "required";
    public static final String AD_ATTRIBUTE_SUPPORT_OPTIONAL = "optional";
    public static final String AD_ATTRIBUTE_SUPPORT_UNSUPPORTED = "unsupported";

    public static final String KEY_CATEGORY = "hardcode:category";
	public static final String KEY_TITLE = "ad:title";
	public static final String KEY_DESCRIPTION = "ad:description";
	public static final String KEY_PRICE = "types:amount";
	public static final String KEY_PRICE_TYPE = "types:price-type";
	public static final String KEY_ADDRESS = "types:full-address";
	public static final String KEY_ZIP_CORDS = "types:zip-cod";
	public static final String KEY_AD_TYPE = "ad:ad-type";
	public static final String KEY_PHONE = "ad:phone";
	public static final String KEY_LOCATION = "";
	
	private String localizedLabel;
	private String type;
	private String write;
	private String name;
	private String dependentName;
	
	private String parentName;
	/**
	 * Allowed values for this attribute, matched by getSupportValueForValue against value.
	 */
	private List<EBayAdAttributeSupportValue> supportedValueList;
	
	private String value;			// For user set
	private String valueTitle;			// For user set

    public EBayAdAttribute() {
    }

    /**
     * Fields are set through the setters; the no-argument constructor leaves every field null.
     */
    public EBayAdAttribute(String localizedLabel,
	        String name, String write, String type) {
		super();
		setLocalizedLabel(localizedLabel);
		setName(name);
		setWrite(write);
		setType(type);
	}
	
	/**
	 * Scans every allowed value without stopping early, so with duplicate matches the last one
	 * wins; returns null when value or the list is null or nothing matches. The loop variable
	 * shadows the field, which is why the user's choice is read as this.value.
	 */
	public EBayAdAttributeSupportValue getSupportValueForValue(){
		EBayAdAttributeSupportValue supportValue = null;
		if(value != null && supportedValueList != null){
			for(EBayAdAttributeSupportValue value : supportedValueList){
				if(value.getValue().equals(this.value)){
					supportValue = value;
				}
			}
		}
		return supportValue;
		
	}

	public String getLocalizedLabel(){
		return localizedLabel;
	}
	
	public void setLocalizedLabel(String localizedLabel){
		this.localizedLabel = localizedLabel;
	}
	
	public String getType(){
		return type;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getWrite(){
		return write;
	}
	
	public void setWrite(String write){
		this.write = write;
	}
		
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getDependentName(){
		return dependentName;
	}
	
	public void setDependentName(String dependentName){
		this.dependentName = dependentName;
	}	
	
	public String getParentName(){
		return parentName;
	}
	
	public void setParentName(String parentName){
		this.parentName = parentName;
	}
	
	public List<EBayAdAttributeSupportValue> getSupportedValueList(){
		return supportedValueList;
	}
	
	public void setSupportedValueList(List<EBayAdAttributeSupportValue> supportedValueList){
		this.supportedValueList = supportedValueList;
	}

	public String getValue(){
		return this.value;
	}
	
	public void setValue(String value){
		this.value = value;
	}
	
	/**
	 * The display text is stored in valueTitle, which toString leaves out.
	 */
	public String getDisplayText(){
		return this.valueTitle;
	}
	
	public void setDisplayText(String valueTitle){
		this.valueTitle = valueTitle;
	}

	/**
	 * True only when write equals "required"; a null write gives false, whereas
	 * EBayAdAttributeGroup.addAttribute files an attribute with a null write among the required
	 * ones.
	 */
	public boolean isRequired() {
        return getWrite() != null && AD_ATTRIBUTE_SUPPORT_REQUIRED.equals(getWrite());
	}

	@Override
	public String toString() {
		return "EBayAdAttribute [localizedLabel=" + localizedLabel + ", type="
				+ type + ", write=" + write + ", name=" + name
				+ ", dependentName=" + dependentName + ", parentName="
				+ parentName + ", value=" + value
				+ ", supportedValueList=" + supportedValueList + "]";
	}
	
	

}
