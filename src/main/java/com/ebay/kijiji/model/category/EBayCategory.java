package com.ebay.kijiji.model.category;

import com.ebay.kijiji.model.TreeViewItemInterface;

import java.io.Serializable;
import java.util.List;

/**
 * One node of the category tree. The parsers link each child back to its parent, so the tree can
 * be walked both ways; the child count comes from the server, not from the children list.
 */
public class EBayCategory implements TreeViewItemInterface, Serializable {

	private String id;
	private String idName;
	private String localizedName;
	/**
	 * The server's count, which may be null. It is not kept in step with the children list, so the
	 * two can differ.
	 */
	private Integer childrenCount;
	/**
	 * Holds only the children that have been loaded; read getChildrenCount for the number the
	 * server gives.
	 */
	private List<EBayCategory> children;
	private EBayCategory parent;
	private String imageUrl;
	private int imageResource;
	private String deepLink;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIdName() {
		return idName;
	}

	public void setIdName(String idName) {
		this.idName = idName;
	}

	@Override
	public String getLocalizedName() {
		return localizedName;
	}

	public void setLocalizedName(String localizedName) {
		this.localizedName = localizedName;
	}

	@Override
	public Integer getChildrenCount() {
		return childrenCount;
	}

	public void setChildrenCount(Integer childrenCount) {
		this.childrenCount = childrenCount;
	}

	@Override
	public List<EBayCategory> getChildren() {
		return children;
	}

	public void setChildren(List<EBayCategory> children) {
		this.children = children;
	}

	@Override
	public EBayCategory getParent() {
		return parent;
	}

	public void setParent(EBayCategory parent) {
		this.parent = parent;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * 0 when no resource is set, as for any int field. This class has no setter for it, for
	 * imageUrl or for deepLink.
	 */
	public int getImageResource() {
		return imageResource;
	}

	public String getDeepLink() {
		return deepLink;
	}
}
