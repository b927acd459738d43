/*
 * Converts a Foursquare venue search JSON response into a flat list of EBayLocation objects.
 * parseLocationList parses the stream leniently, takes the "venues" array under "response" and
 * lets Gson map each venue through the inner deserializer. It returns null when no venues are
 * found.
 */
package com.ebay.kijiji.parser.location;

import android.content.Context;

import com.ebay.kijiji.model.location.EBayLocation;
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
import java.util.List;
import java.util.Map;

public class FourSquareLocationJSONParser {
	private final Context mContext;

	public FourSquareLocationJSONParser(final Context context) {
		this.mContext = context;
	}

	public List<EBayLocation> parseLocationList(final InputStream inputStream) {
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		JsonReader jsonReader = new JsonReader(inputStreamReader);
		jsonReader.setLenient(true);
		final Gson gson = new GsonBuilder().registerTypeAdapter(EBayLocation.class, new EBayLocationDeserializer()).create();
		JsonParser jsonParser = new JsonParser();
		JsonObject input = jsonParser.parse(jsonReader).getAsJsonObject();
		JsonArray resultArray = null;
		List<EBayLocation> locations = null;

		// The test inside the loop does not depend on the entry, so the same array is parsed once
		// per top-level member and the last result kept. An empty top-level object parses nothing
		// and yields null.
		for (Map.Entry<String, JsonElement> entry : input.entrySet()) {
	    	if (input.has("response")) {
	    		resultArray = input.getAsJsonObject("response").getAsJsonArray("venues");
	    		locations = new ArrayList<EBayLocation>(
						Arrays.asList(gson.fromJson(resultArray, EBayLocation[].class)));
	    	}
	    }

		// An empty venue array gives null, not an empty list, so callers must check for null.
		if (locations != null && locations.size() > 0) {
			return locations;
		}

		return null;
	}

	/**
	 * Venues become leaf locations: no children list and no parent links are set, unlike the eBay
	 * location parsers.
	 */
	class EBayLocationDeserializer implements JsonDeserializer<EBayLocation> {

		@Override
		public EBayLocation deserialize(final JsonElement locationElement, final Type type, final JsonDeserializationContext context) throws JsonParseException {
			final JsonObject locationObject = (JsonObject) locationElement;
			final EBayLocation ebayLocation = new EBayLocation();

			// id and name are required and a missing one throws out of fromJson; name is used for
			// both the id name and the localized name.
			ebayLocation.setId(locationObject.get("id").getAsString());
			ebayLocation.setIdName(locationObject.get("name").getAsString());
			ebayLocation.setLocalizedName(locationObject.get("name").getAsString());

			// The fields are set in order lat, lng, address, and any failure skips the rest. A
			// venue without an address keeps its coordinates, while one without lat gets none of
			// the three.
			try {
				ebayLocation.setLatitude(locationObject.getAsJsonObject("location").get("lat").getAsFloat());
				ebayLocation.setLongitude(locationObject.getAsJsonObject("location").get("lng").getAsFloat());
				ebayLocation.setAddress(locationObject.getAsJsonObject("location").get("address").getAsString());
			} catch (Exception e) {}

			return ebayLocation;
		}
	}
}
