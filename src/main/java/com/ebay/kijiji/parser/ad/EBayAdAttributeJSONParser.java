/*
 * Reads an ad-attribute JSON response into one string, unwraps the ad object's "value", and builds
 * an EBayAdAttributeGroup from it. The group holds a fixed set of simple fields, then nested
 * groups for address, search distance, price and custom attributes, then a table of
 * dependent-attribute values. An attribute or group is kept only when its "write" field passes
 * isAttributeSupportWrite. Errors inside one field's helper are printed and that field is skipped,
 * while any exception that reaches parse makes the whole result null.
 */
package com.ebay.kijiji.parser.ad;

import com.ebay.kijiji.model.ad.EBayAdAttribute;
import com.ebay.kijiji.model.ad.EBayAdAttributeGroup;
import com.ebay.kijiji.model.ad.EBayAdAttributeSupportValue;
import com.ebay.kijiji.model.ad.EBayDependentAttribute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses json-coded ad attribute information.
 */
public class EBayAdAttributeJSONParser {

	/**
	 * Parse from in-stream in android.
	 */
	public EBayAdAttributeGroup parseAdAttributes(InputStream in) {
		// No charset is given, so the bytes are decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder data = new StringBuilder();

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators, so lines are joined with no separator before
				// parsing.
				data.append(line);
			}
		} catch (IOException e) {
			// After a read failure, whatever text was read so far is still passed to parse.
			e.printStackTrace();
		}

		return parse(data.toString());
	}

	/**
	 * Any exception thrown here, outside the per-field helpers, discards the partly built group
	 * and returns null.
	 */
	private EBayAdAttributeGroup parse(String content) {
		EBayAdAttributeGroup attributes = new EBayAdAttributeGroup();

		try {
			JSONObject jsonObj = new JSONObject(content);
			// If the namespaced root key or its "value" object is missing, getJSONObject throws
			// and parse returns null.
			jsonObj = jsonObj.getJSONObject("{http://www.ebayclassifiedsgroup.com/schema/ad/v1}ad").getJSONObject("value");

			// Simple Attributes
			parseSimpleAttribute(attributes, jsonObj, "title", "ad:title");
			// Each call reads jsonObj[field] as an object and stores it under the fixed name
			// given, replacing any "name" the JSON carried. Fields that are absent, null or not
			// writable are skipped.
			parseSimpleAttribute(attributes, jsonObj, "description", "ad:description");
			parseSimpleAttribute(attributes, jsonObj, "price-frequency", "ad:price-frequency");
			parseSimpleAttribute(attributes, jsonObj, "ad-type", "ad:ad-type");
			parseSimpleAttribute(attributes, jsonObj, "poster-type", "ad:poster-type");
			parseSimpleAttribute(attributes, jsonObj, "ad-status", "ad:ad-status");
			parseSimpleAttribute(attributes, jsonObj, "user-id", "ad:user-id");
			parseSimpleAttribute(attributes, jsonObj, "account-id", "ad:account-id");
			parseSimpleAttribute(attributes, jsonObj, "ad-guid", "ad:ad-guid");
			parseSimpleAttribute(attributes, jsonObj, "poster-ip-address", "ad:poster-ip-address");
			parseSimpleAttribute(attributes, jsonObj, "poster-machine-id", "ad:poster-machine-id");
			parseSimpleAttribute(attributes, jsonObj, "ad-source-id", "ad:ad-source-id");
			parseSimpleAttribute(attributes, jsonObj, "ad-external-reference-id", "ad:ad-external-reference-id");
			parseSimpleAttribute(attributes, jsonObj, "user-external-reference-id", "ad:user-external-reference-id");
			parseSimpleAttribute(attributes, jsonObj, "phone", "ad:phone");
			parseSimpleAttribute(attributes, jsonObj, "view-ad-count", "ad:view-ad-count");
			parseSimpleAttribute(attributes, jsonObj, "prohibited-flag-count", "ad:prohibited-flag-count");
			parseSimpleAttribute(attributes, jsonObj, "spam-flag-count", "ad:spam-flag-count");
			parseSimpleAttribute(attributes, jsonObj, "miscategorized-flag-count", "ad:miscategorized-flag-count");
			parseSimpleAttribute(attributes, jsonObj, "creation-date-time", "ad:creation-date-time");
			parseSimpleAttribute(attributes, jsonObj, "modification-date-time", "ad:modification-date-time");

			// Complex Attributes
			JSONObject subObj = null;
			// Reused by every complex section below. Each section builds a group from its
			// "localized-label" and "write", and adds it only if it is writable.
			EBayAdAttributeGroup group;

			// Address
			if (!jsonObj.isNull("ad-address")) {
				subObj = jsonObj.getJSONObject("ad-address");
				group = parseAttributeGroup(subObj);
				if (isAttributeSupportWrite(group)) {
					group.setName("ad:ad-address");
					// The group is added before its children are parsed. Children added afterwards
					// still show up, because attributes holds this same object.
					attributes.addAttribute(group);

					parseSimpleAttribute(group, subObj, "full-address", "types:full-address");
					parseSimpleAttribute(group, subObj, "longitude", "types:longitude");
					parseSimpleAttribute(group, subObj, "latitude", "types:latitude");
				}
			}

			// Distance
			if (!jsonObj.isNull("search-distance")) {
				subObj = jsonObj.getJSONObject("search-distance");
				group = parseAttributeGroup(subObj);
				if (isAttributeSupportWrite(group)) {
					group.setName("ad:search-distance");
					attributes.addAttribute(group);

					parseSimpleAttribute(group, subObj, "distance", "ad:distance");
					parseSimpleAttribute(group, subObj, "distance-unit", "ad:distance-unit");
					parseSimpleAttribute(group, subObj, "display-distance", "ad:display-distance");
				}
			}

            // Price
            if (!jsonObj.isNull("price")) {
                subObj = jsonObj.getJSONObject("price");
                group = parseAttributeGroup(subObj);
                if (isAttributeSupportWrite(group)) {
                    group.setName("ad:price");
                    attributes.addAttribute(group);

                    parseSimpleAttribute(group, subObj, "price-type", "types:price-type");
                    parseSimpleAttribute(group, subObj, "amount", "types:amount");
                    parseSimpleAttribute(group, subObj, "display-distance", "ad:display-distance");
                }
            }

			// Custom Attributes
			if (!jsonObj.isNull("attributes")) {
				subObj = jsonObj.getJSONObject("attributes");
				group = parseAttributeGroup(subObj);
				if (isAttributeSupportWrite(group)) {
					group.setName("attr:attributes");
					attributes.addAttribute(group);

					// Each array element is a full attribute object. A null name keeps whatever
					// "name" the element itself declares.
					if (!subObj.isNull("attribute")) {
						JSONArray atts = subObj.getJSONArray("attribute");
						for (int i=0; i<atts.length(); ++i) {
							subObj = atts.getJSONObject(i);
							parseSimpleAttribute(group, subObj, null);
						}
					}
				}
			}

			// Dependences
			if (!jsonObj.isNull("dependent-attributes")) {
				// Expected shape: each entry has "name", "dependent-name" and a
				// "dependent-supported-value" array. For an entry whose supported-value.value is
				// "A" and whose dependent-attribute.supported-value holds two label/value pairs,
				// the code calls addSupportValueList("A", two values). A missing key here is not
				// caught locally, so it nulls the whole result.
				JSONArray dependentAttArray = jsonObj.getJSONObject("dependent-attributes").getJSONArray("dependent-attribute");
				for (int i=0; i<dependentAttArray.length(); ++i) {
					JSONObject dependAttr = dependentAttArray.getJSONObject(i);
					String dependName = dependAttr.getString("name");
					String dependDependName = dependAttr.getString("dependent-name");
					EBayDependentAttribute dependentAttribute = new EBayDependentAttribute();
					JSONArray dependSupportWithValue = dependAttr.getJSONArray("dependent-supported-value");
					for (int j = 0; j < dependSupportWithValue.length(); j++) {
						JSONObject supportedValue = dependSupportWithValue.getJSONObject(j);
						String supportedValueKey = supportedValue.getJSONObject("supported-value").getString("value");
						List<EBayAdAttributeSupportValue> listValues = new ArrayList<EBayAdAttributeSupportValue>();
						JSONArray dependentSupportedValues = supportedValue.getJSONObject("dependent-attribute").getJSONArray("supported-value");
						for (int k = 0; k < dependentSupportedValues.length(); k++) {
							EBayAdAttributeSupportValue value = new EBayAdAttributeSupportValue();
							value.setLocalizedLabel(dependentSupportedValues.getJSONObject(k).getString("localized-label"));
							value.setValue(dependentSupportedValues.getJSONObject(k).getString("value"));
							listValues.add(value);
						}
						dependentAttribute.addSupportValueList(supportedValueKey, listValues);
					}
					// Registered under both the attribute name and its dependent name, with every
					// key-to-list mapping built above.
					attributes.addDependentAttribute(dependName, dependDependName, dependentAttribute);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return attributes;
	}

	/**
	 * Unlike the four-argument overload, jsonObj is the attribute object itself, not its parent.
	 * JSON errors are handled inside parseAttribute.
	 */
	private void parseSimpleAttribute(EBayAdAttributeGroup subGroup, JSONObject jsonObj, String name) {
		EBayAdAttribute attribute = parseAttribute(jsonObj);
		if (isAttributeSupportWrite(attribute)) {
			if (name != null) {
				attribute.setName(name);
			}
			subGroup.addAttribute(attribute);
		}
	}

	private void parseSimpleAttribute(EBayAdAttributeGroup group, JSONObject jsonObj, String att, String defaultName) {
		try {
			// isNull is true for both a missing key and an explicit JSON null. A value that is not
			// an object makes getJSONObject throw, which is caught here, so only this field is
			// lost.
			if (!jsonObj.isNull(att)) {
				EBayAdAttribute attribute = parseAttribute(jsonObj.getJSONObject(att));
				if (isAttributeSupportWrite(attribute)) {
					if (defaultName != null) {
						attribute.setName(defaultName);
					}
					group.addAttribute(attribute);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getString throws on a missing key. If "localized-label" is absent, "write" is never read, so
	 * the group stays unwritable and its caller drops it.
	 */
	private EBayAdAttributeGroup parseAttributeGroup(JSONObject jsonObj) {
		EBayAdAttributeGroup group = new EBayAdAttributeGroup();

		try {
			group.setLocalizedLabel(jsonObj.getString("localized-label"));
			group.setWrite(jsonObj.getString("write"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return group;
	}

	/**
	 * Copies each optional string field that is present. Supported values are read only when type
	 * is exactly "ENUM". On a JSONException the partly filled attribute is still returned. For
	 * example, if a supported-value entry lacks "value", the loop stops and no supported-value
	 * list is set at all.
	 */
	private EBayAdAttribute parseAttribute(JSONObject jsonObj) {
		EBayAdAttribute attribute = new EBayAdAttribute();

		try {
			if (!jsonObj.isNull("localized-label")) {
				attribute.setLocalizedLabel(jsonObj.getString("localized-label"));
			}
			if (!jsonObj.isNull("type")) {
				attribute.setType(jsonObj.getString("type"));
			}
			if (!jsonObj.isNull("write")) {
				attribute.setWrite(jsonObj.getString("write"));
			}
			if (!jsonObj.isNull("name")) {
				attribute.setName(jsonObj.getString("name"));
			}
			if (!jsonObj.isNull("dependent-name")) {
				attribute.setDependentName(jsonObj.getString("dependent-name"));
			}
			if (!jsonObj.isNull("parent-name")) {
				attribute.setParentName(jsonObj.getString("parent-name"));
			}
			if ("ENUM".equals(attribute.getType())) {
				if (!jsonObj.isNull("supported-value")) {
					List<EBayAdAttributeSupportValue> valueList = new ArrayList<EBayAdAttributeSupportValue>();
					EBayAdAttributeSupportValue value;
					JSONArray values = jsonObj.getJSONArray("supported-value");
					for (int i=0; i<values.length(); ++i) {
						// jsonObj now points at each array entry. No fields of the original object
						// are read after this point.
						jsonObj = values.getJSONObject(i);
						value = new EBayAdAttributeSupportValue();
						value.setLocalizedLabel(jsonObj.getString("localized-label"));
						value.setValue(jsonObj.getString("value"));
						valueList.add(value);
					}
					attribute.setSupportedValueList(valueList);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return attribute;
	}

	private boolean isAttributeSupportWrite(EBayAdAttribute attribute){
		// Only a null write or the exact, case-sensitive string "unsupported" fails; any other
		// string, including an empty one, passes.
		return attribute.getWrite() != null && !"unsupported".equals(attribute.getWrite());
	}
}
