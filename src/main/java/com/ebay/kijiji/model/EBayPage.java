package com.ebay.kijiji.model;

import java.util.ArrayList;

/**
 * One page of a list the server pages: the items of this page and the total number of items the
 * whole list holds.
 */
public class EBayPage<T> {

	private ArrayList<T> list;
	/**
	 * The count for the whole list, not this page; comparing it with the items loaded so far tells
	 * whether more pages remain.
	 */
	private int totalNumber;

	public ArrayList<T> getList() {
		return list;
	}
	public void setList(ArrayList<T> list) {
		this.list = list;
	}

	public int getTotalNumber() {
		return totalNumber;
	}
	public void setTotalNumber(int totalNumber) {
		this.totalNumber = totalNumber;
	}
}
