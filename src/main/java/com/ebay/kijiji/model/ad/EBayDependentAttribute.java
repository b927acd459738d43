package com.ebay.kijiji.model.ad;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to hold attribute support value map, the key is parent attribute support value, value is child attribute support value list. 
 */


public class EBayDependentAttribute implements Serializable {
	
	private Map<String, List<EBayAdAttributeSupportValue>> dependentAttributeMap;
	
	public EBayDependentAttribute(){
		dependentAttributeMap = new HashMap<String, List<EBayAdAttributeSupportValue>>();
	}
	
	/**
	 * A second call with the same parent value replaces the earlier list.
	 */
	public void addSupportValueList(String parentValue, List<EBayAdAttributeSupportValue> supportValueList){
		dependentAttributeMap.put(parentValue, supportValueList);
	}
	
	/**
	 * Returns null when nothing was added for parentKey.
	 */
	public List<EBayAdAttributeSupportValue> getSupportValueList(String parentKey){
		return dependentAttributeMap.get(parentKey);
	}

	@Override
	public String toString() {
		return "EBayDependentAttribute [dependentAttributeMap="
				+ dependentAttributeMap + "]";
	}
	
}
