/*
 * Read-only tree node contract: id, localized name, child count, children and parent.
 */
package com.ebay.kijiji.model;

import java.util.List;

public interface TreeViewItemInterface {
	
	public String getId();
	public String getLocalizedName();
	public Integer getChildrenCount();
	
	public List<?> getChildren();
	
	public TreeViewItemInterface getParent();

}
