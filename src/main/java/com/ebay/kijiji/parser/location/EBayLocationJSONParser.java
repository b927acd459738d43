/*
 * Reads a JSON location tree from a stream into EBayLocation objects and returns the children of
 * the first top-level location. parseLocationList parses the stream leniently into a JsonObject
 * and looks for a top-level member whose object has a "value" entry. It hands that entry's
 * "location" array to a Gson instance that routes every EBayLocation through the inner
 * deserializer. The deserializer recurses through nested "location" arrays via the deserialization
 * context, so one fromJson call builds the whole hierarchy, with each child linked back to its
 * parent.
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
import java.util.Map;

public class EBayLocationJSONParser {
	private final Context mContext;

	public EBayLocationJSONParser(final Context context) {
		this.mContext = context;
	}

	public ArrayList<EBayLocation> parseLocationList(final InputStream inputStream) {
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		JsonReader jsonReader = new JsonReader(inputStreamReader);
		// Lenient mode lets the reader accept input that strict JSON rejects, such as unquoted
		// names or comments.
		jsonReader.setLenient(true);
		// Because the adapter is registered for EBayLocation.class, deserializing EBayLocation[]
		// sends each element, and each nested element, through EBayLocationDeserializer.
		final Gson gson = new GsonBuilder().registerTypeAdapter(EBayLocation.class, new EBayLocationDeserializer()).create();
		JsonParser jsonParser = new JsonParser();
		// The top-level value must be a JSON object; getAsJsonObject throws if it is an array or
		// primitive.
		JsonObject input = jsonParser.parse(jsonReader).getAsJsonObject();
		JsonArray resultArray = null;
		ArrayList<EBayLocation> locations = null;

		// Every top-level member is read with getAsJsonObject, so a member that is not an object
		// throws. If several members carry "value", each one is parsed and the last one wins.
		for (Map.Entry<String, JsonElement> entry : input.entrySet()) {
			String key = entry.getKey();
	    	if (input.getAsJsonObject(key).has("value")) {
	    		resultArray = input.getAsJsonObject(key).getAsJsonObject("value").getAsJsonArray("location");
	    		locations = new ArrayList<EBayLocation>(
						Arrays.asList(gson.fromJson(resultArray, EBayLocation[].class)));
	    	}
	    }

		// The roots themselves are dropped: a single country root with 10 provinces yields those
		// 10 provinces. The result is null when no "value" member was found or its array was
		// empty.
		if (locations != null && locations.size() > 0) {
			return locations.get(0).getChildren();
		}

		return null;
	}

	class EBayLocationDeserializer implements JsonDeserializer<EBayLocation> {

		@Override
		public EBayLocation deserialize(final JsonElement locationElement, final Type type, final JsonDeserializationContext context) throws JsonParseException {
			// id, id-name.value and localized-name.value are required; a missing one throws out of
			// deserialize, and from there out of fromJson.
			final JsonObject locationObject = (JsonObject) locationElement;
			final EBayLocation ebayLocation = new EBayLocation();

			ebayLocation.setId(locationObject.get("id").getAsString());
			ebayLocation.setIdName(locationObject.getAsJsonObject("id-name").get("value").getAsString());
			ebayLocation.setLocalizedName(locationObject.getAsJsonObject("localized-name").get("value").getAsString());

			// Coordinates are optional and any failure is swallowed. If latitude is set and
			// longitude then fails, latitude keeps its value.
			try {
				ebayLocation.setLatitude(locationObject.getAsJsonObject("latitude").get("value").getAsFloat());
				ebayLocation.setLongitude(locationObject.getAsJsonObject("longitude").get("value").getAsFloat());
			} catch (Exception e) {}

			// The nested "location" array is deserialized through the same context, so this method
			// runs again for each sub-location, to any depth.
			final EBayLocation[] subLocations = context.deserialize(locationObject.getAsJsonArray("location"), EBayLocation[].class);

			ebayLocation.setChildren(new ArrayList<EBayLocation>(Arrays.asList(subLocations)));

			// Back-links let a child reach its parent; they are set after the children list is
			// attached.
			for (int i = 0; i < ebayLocation.getChildren().size(); i++) {
				ebayLocation.getChildren().get(i).setParent(ebayLocation);
			}

			return ebayLocation;
		}
	}
}
