/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.ebay.kijiji.view.listview;

public class HeaderListView {}
