/*
 * Holds one location with its names, float coordinates and address, and places it in a tree
 * through a children list and a parent reference. The two links are set separately: setChildren
 * does not set each child's parent, and setParent does not add this node to the parent's list, so
 * whoever builds the tree must set both.
 */
package com.ebay.kijiji.model.location;

import com.ebay.kijiji.model.TreeViewItemInterface;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One node of the location tree, with its coordinates. The parsers link each child back to its
 * parent; the child count is the size of the children list.
 */
public class EBayLocation implements TreeViewItemInterface, Serializable {

	private String id;
	private String idName;
	private String localizedName;
	/**
	 * Float here, unlike the double coordinates of EBayAd.
	 */
	private float latitude;
	private float longitude;
	private String address;
	private ArrayList<EBayLocation> children;
	private EBayLocation parent;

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

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public Integer getChildrenCount() {
		// Derived from the list, so a leaf with no children list reports 0 rather than null.
		return children == null ? 0 : children.size();
	}

	@Override
	public ArrayList<EBayLocation> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<EBayLocation> children) {
		this.children = children;
	}

	@Override
	public EBayLocation getParent() {
		return parent;
	}

	public void setParent(EBayLocation parent) {
		this.parent = parent;
	}
}
