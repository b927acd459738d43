package com.ebay.kijiji.model.search;

/**
 * One row of the search suggestions: a keyword from the server or a matching category. The type
 * is the ordinal of TYPE.
 */
public class EBaySearchSuggestion {

	/**
	 * Order matters: a suggestion's type is the ordinal, so reordering these constants changes the
	 * meaning of stored types.
	 */
	public enum TYPE {
		SUGGESTKEYWORD, CATEGORY
	}

	private final String id;
	private final String name;
	private final int type;

	public EBaySearchSuggestion(String id, String name, int type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	/**
	 * The category id for a CATEGORY suggestion; null for a keyword.
	 */
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
