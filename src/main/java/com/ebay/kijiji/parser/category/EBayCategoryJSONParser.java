/*
 * Parses a category JSON response with Gson into trees of EBayCategory. A nested deserializer
 * builds each category, recurses into its "category" array for children, links each child back to
 * its parent, and replaces the resource "classifieds" label with the "all categories" label. A
 * separate org.json helper fills only the id and id-name of a single category.
 */
package com.ebay.kijiji.parser.category;

import android.content.Context;

import com.ebay.kijiji.R;
import com.ebay.kijiji.model.category.EBayCategory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provide function to parse Category data returned by JSON format.
 */
public class EBayCategoryJSONParser {

	private final Context mContext;

	public EBayCategoryJSONParser(Context context) {
		mContext = context;
	}

	/**
	 * Parse from in-stream in android.
	 */
	public ArrayList<EBayCategory> parseCategoryList(InputStream in) {
		JsonReader reader = new JsonReader(new InputStreamReader(in));

		// Accept slightly malformed JSON from the response.
		reader.setLenient(true);

		Gson gsonMap = new GsonBuilder()
				.registerTypeAdapter(EBayCategory.class,
						new EBayCategoryDeserializer()).create();
		
		JsonParser jsonParser = new JsonParser();
		// The top level must be a JSON object, and each of its entry values must also be an
		// object, or the casts below throw.
		JsonObject jsonTree = jsonParser.parse(reader).getAsJsonObject();
		ArrayList<EBayCategory> categoryList = null;
		// The last top-level entry holding a "value" wins.
		for(Map.Entry<String, JsonElement> entry : jsonTree.entrySet()){
			JsonObject entryTree = jsonTree.getAsJsonObject(entry.getKey());
			if(entryTree.has("value")){
				JsonObject value = jsonTree.getAsJsonObject(entry.getKey()).getAsJsonObject("value");
				JsonArray jsonArray = value.getAsJsonArray("category");
				// Gson calls EBayCategoryDeserializer for each array element, so each top-level
				// category arrives with its full subtree.
				categoryList = new ArrayList<EBayCategory>(Arrays.asList(gsonMap.fromJson(jsonArray,
								EBayCategory[].class)));
			}
		}
		// A response with no "value" entry, or with an empty category array, gives null rather
		// than an empty list.
		if (categoryList != null && categoryList.size() > 0) {
			return categoryList;
		}
		return null;
	}

	/**
	 * Reads only "id" and the nested "id-name".value. On a JSONException the fields not yet read
	 * stay unset and the category is still returned.
	 */
	public EBayCategory parseCategoryFromJson(JSONObject json) {
		EBayCategory category = new EBayCategory();

		try {
			category.setId(json.getString("id"));
			JSONObject idNameObject = json.getJSONObject("id-name");
			category.setIdName(idNameObject.getString("value"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return category;
	}

	/**
	 * Gson deserializer that builds an EBayCategory together with its nested
	 * child categories and links each child back to its parent.
	 */
	class EBayCategoryDeserializer implements JsonDeserializer<EBayCategory> {

		@Override
		public EBayCategory deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			JsonObject jsonObject = (JsonObject) json;
			EBayCategory r = new EBayCategory();
			
			// info for all
			r.setId(jsonObject.get("id").getAsString());
			r.setIdName(jsonObject.getAsJsonObject("id-name").get("value")
					.getAsString());
			// If the localized name equals the string resource R.string.classifieds, the
			// R.string.all_categories text is stored instead; otherwise the name is kept as is.
			r.setLocalizedName(jsonObject.getAsJsonObject("localized-name")
					.get("value").getAsString().equals(mContext.getString(R.string.classifieds)) ?
					mContext.getString(R.string.all_categories):
					jsonObject.getAsJsonObject("localized-name").get("value").getAsString());
			r.setChildrenCount(jsonObject.getAsJsonObject("children-count").
					get("value").getAsInt());
			
			// context.deserialize re-enters this deserializer for each child. This key is read on
			// every category object, leaves included, and an empty array gives an empty child
			// list.
			EBayCategory[] children_categories = context.deserialize(jsonObject.getAsJsonArray("category"),
					EBayCategory[].class); 
			
			r.setChildren(new ArrayList<EBayCategory>(Arrays.asList(children_categories)));
			
			for (int i = 0; i < r.getChildren().size(); i++) {
				 // Parents are linked only after the child list is built, so each child points at
				 // this fully filled category.
				 r.getChildren().get(i).setParent(r);
			}
			return r;
		}
	}
}
