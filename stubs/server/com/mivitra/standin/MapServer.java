/*
 * Stand-in: part of the plain stand-in for the fleet's map server (see StandInServer). It answers
 * the map server's HTTP calls from geometry and the small place list in places.csv; it is no
 * geocoder or router.
 */
package com.mivitra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Geometry and the /api/mapProvider/* answers. An address line is made from the nearest named
 * place; a route is the straight line between its ends, timed at a fixed speed.
 */
final class MapServer {

	/** Speed used for every route time, in km/h. */
	static final double SPEED_KMH = 30;

	static final class Zone {
		final String city, region, country;
		final double lat, lng, radiusKm;
		/** The zone's time zone id: the dispatch server gives it with a booking's pick-up. */
		String timezone = "GMT";

		Zone(String city, String region, String country, double lat, double lng, double radiusKm) {
			this.city = city;
			this.region = region;
			this.country = country;
			this.lat = lat;
			this.lng = lng;
			this.radiusKm = radiusKm;
		}
	}

	static final class Place {
		final String name, city, zip, kind;
		final double lat, lng;
		Zone zone;

		Place(String name, String city, String zip, double lat, double lng, String kind) {
			this.name = name;
			this.city = city;
			this.zip = zip;
			this.lat = lat;
			this.lng = lng;
			this.kind = kind;
		}
	}

	final List<Zone> zones = new ArrayList<>();
	final List<Place> places = new ArrayList<>();

	MapServer() {
		load();
	}

	private void load() {
		try (InputStream in = openData()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split(",", -1);
				if (f[0].equals("zone") && f.length >= 7) {
					zones.add(new Zone(f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5]),
							Double.parseDouble(f[6])));
					if (f.length > 7) {
						zones.get(zones.size() - 1).timezone = f[7];
					}
				} else if (f[0].equals("place") && f.length >= 6) {
					places.add(new Place(f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5]),
							f.length > 6 ? f[6] : ""));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in place list not readable", e);
		}
		for (Place place : places) {
			for (Zone zone : zones) {
				if (zone.city.equals(place.city)) {
					place.zone = zone;
				}
			}
		}
	}

	/** places.csv from the class path, or from the source tree when the build copies no resources. */
	private static InputStream openData() throws IOException {
		InputStream in = MapServer.class.getResourceAsStream("places.csv");
		if (in != null) {
			return in;
		}
		File file = new File("stubs/server/com/mivitra/standin/places.csv");
		if (!file.exists()) {
			file = new File(System.getProperty("user.dir"), "stubs/server/com/mivitra/standin/places.csv");
		}
		return new FileInputStream(file);
	}

	// Geometry ====================================================================================

	static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static long seconds(double meters) {
		return Math.round(meters / (SPEED_KMH * 1000 / 3600));
	}

	static double bearing(double lat1, double lng1, double lat2, double lng2) {
		double y = Math.sin(Math.toRadians(lng2 - lng1)) * Math.cos(Math.toRadians(lat2));
		double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
				- Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lng2 - lng1));
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** The point at fraction f of the straight line from a to b. */
	static double[] along(double lat1, double lng1, double lat2, double lng2, double f) {
		return new double[]{lat1 + (lat2 - lat1) * f, lng1 + (lng2 - lng1) * f};
	}

	/** The point meters away from (lat, lng) in the bearing given in degrees. */
	static double[] offset(double lat, double lng, double meters, double bearingDeg) {
		double dLat = meters * Math.cos(Math.toRadians(bearingDeg)) / 111320.0;
		double dLng = meters * Math.sin(Math.toRadians(bearingDeg)) / (111320.0 * Math.cos(Math.toRadians(lat)));
		return new double[]{lat + dLat, lng + dLng};
	}

	/** Google's encoded polyline format. */
	static String encodePolyline(double[]... points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] point : points) {
			long lat = Math.round(point[0] * 1e5);
			long lng = Math.round(point[1] * 1e5);
			encodeValue(lat - lastLat, out);
			encodeValue(lng - lastLng, out);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	private static void encodeValue(long value, StringBuilder out) {
		value = value < 0 ? ~(value << 1) : (value << 1);
		while (value >= 0x20) {
			out.append((char) ((0x20 | (value & 0x1f)) + 63));
			value >>= 5;
		}
		out.append((char) (value + 63));
	}

	static String distanceText(double meters) {
		return meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.US, "%.1f km", meters / 1000);
	}

	static String durationText(long seconds) {
		long minutes = Math.max(1, Math.round(seconds / 60.0));
		return minutes + " min";
	}

	/** "lat,lng" as two doubles, or null. */
	static double[] parseLatLng(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// Places ======================================================================================

	Zone zoneAt(double lat, double lng) {
		Zone found = null;
		double best = Double.MAX_VALUE;
		for (Zone zone : zones) {
			double d = distanceMeters(lat, lng, zone.lat, zone.lng);
			if (d <= zone.radiusKm * 1000 && d < best) {
				best = d;
				found = zone;
			}
		}
		return found;
	}

	Place nearest(double lat, double lng, Place except) {
		Place found = null;
		double best = Double.MAX_VALUE;
		for (Place place : places) {
			if (place == except) {
				continue;
			}
			double d = distanceMeters(lat, lng, place.lat, place.lng);
			if (d < best) {
				best = d;
				found = place;
			}
		}
		return found;
	}

	private static String compass(double bearing) {
		String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
		return names[(int) Math.round(bearing / 45) % 8];
	}

	/** The Google-style result for a point: an address line made from the nearest named place. */
	JsonObject placeResult(double lat, double lng) {
		Zone zone = zoneAt(lat, lng);
		Place place = zone == null ? null : nearest(lat, lng, null);
		String address;
		JsonArray components = new JsonArray();
		if (place != null && place.zone == zone) {
			double d = distanceMeters(place.lat, place.lng, lat, lng);
			if (d < 30) {
				address = place.name + ", " + place.city;
			} else {
				long rounded = Math.max(10, Math.round(d / 10) * 10);
				address = rounded + " m " + compass(bearing(place.lat, place.lng, lat, lng)) + " of " + place.name
						+ ", " + place.city;
			}
			components.add(component(place.zip, "postal_code"));
		} else {
			// Outside every zone, or when the nearest place lies in another zone, the address is
			// the bare coordinates. Google's reverse geocoding would name the area or answer
			// ZERO_RESULTS, and this code never gives that status.
			address = String.format(Locale.US, "%.5f, %.5f", lat, lng);
		}
		if (zone != null) {
			components.add(component(zone.city, "locality", "political"));
			components.add(component(zone.region, "administrative_area_level_1", "political"));
			components.add(component(zone.country, "country", "political"));
			address = address + ", " + zone.country;
		}
		return placeJson(address, lat, lng, components);
	}

	JsonObject placeResult(Place place) {
		JsonArray components = new JsonArray();
		components.add(component(place.zip, "postal_code"));
		String address = place.name + ", " + place.city;
		if (place.zone != null) {
			components.add(component(place.zone.city, "locality", "political"));
			components.add(component(place.zone.region, "administrative_area_level_1", "political"));
			components.add(component(place.zone.country, "country", "political"));
			address = address + ", " + place.zone.country;
		}
		JsonObject result = placeJson(address, place.lat, place.lng, components);
		result.addProperty("name", place.name);
		return result;
	}

	private static JsonObject placeJson(String address, double lat, double lng, JsonArray components) {
		JsonObject result = new JsonObject();
		result.add("address_components", components);
		result.addProperty("formatted_address", address);
		result.add("geometry", Json.of("location", latLng(lat, lng)));
		return result;
	}

	private static JsonObject component(String name, String... types) {
		JsonArray typeArray = new JsonArray();
		for (String type : types) {
			typeArray.add(type);
		}
		// short_name repeats long_name, where Google gives abbreviations such as a country's
		// two-letter code.
		return Json.of("long_name", name, "short_name", name, "types", typeArray);
	}

	static JsonObject latLng(double lat, double lng) {
		return Json.of("lat", lat, "lng", lng);
	}

	/**
	 * The socket side's BookingLocation for a point, the way the app's own parser builds it from a
	 * place result: address without the country, city as zip_city_state_country, geo [lng, lat].
	 */
	JsonObject bookingLocation(double lat, double lng) {
		return toBookingLocation(placeResult(lat, lng));
	}

	JsonObject bookingLocation(Place place) {
		return toBookingLocation(placeResult(place));
	}

	private static JsonObject toBookingLocation(JsonObject result) {
		String zip = "", city = "", state = "", country = "";
		for (com.google.gson.JsonElement item : result.getAsJsonArray("address_components")) {
			JsonObject component = item.getAsJsonObject();
			String type = component.getAsJsonArray("types").get(0).getAsString();
			String name = component.get("long_name").getAsString();
			switch (type) {
				case "postal_code": zip = name; break;
				case "locality": city = name; break;
				case "administrative_area_level_1": state = name; break;
				case "country": country = name; break;
				default: break;
			}
		}
		String address = result.get("formatted_address").getAsString();
		if (!country.isEmpty() && address.endsWith(", " + country)) {
			address = address.substring(0, address.length() - (", " + country).length());
		}
		JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
		JsonArray geo = new JsonArray();
		geo.add(location.get("lng").getAsDouble());
		geo.add(location.get("lat").getAsDouble());
		return Json.of("address", address, "zipCode", zip, "city", zip + "_" + city + "_" + state + "_" + country,
				"geo", geo);
	}

	// HTTP answers ================================================================================

	/** Answers /api/mapProvider/... ; null when the path is not one of the map server's. */
	JsonObject answer(String path, Map<String, String> query) {
		switch (path) {
			case "/api/mapProvider/geoCoding":
				return geocoding(query);
			case "/api/mapProvider/directions":
				return directions(query);
			case "/api/mapProvider/distancematrix":
				return distanceMatrix(query);
			case "/api/mapProvider/place/autocomplete":
				return autocomplete(query);
			default:
				return null;
		}
	}

	private JsonObject geocoding(Map<String, String> query) {
		// Only reverse geocoding from latlng is answered, always with exactly one result that has
		// no place_id or types. Google also geocodes an address parameter and usually lists
		// several results.
		double[] point = parseLatLng(query.get("latlng"));
		if (point == null) {
			return Json.of("status", "INVALID_REQUEST", "results", new JsonArray());
		}
		JsonArray results = new JsonArray();
		results.add(placeResult(point[0], point[1]));
		return Json.of("status", "OK", "results", results);
	}

	private JsonObject directions(Map<String, String> query) {
		double[] from = parseLatLng(query.get("origin"));
		double[] to = parseLatLng(query.get("destination"));
		if (from == null || to == null) {
			return Json.of("status", "INVALID_REQUEST", "routes", new JsonArray());
		}
		double meters = distanceMeters(from[0], from[1], to[0], to[1]);
		long secs = seconds(meters);
		// There is a single leg with no steps: its distance is the great-circle length and its
		// time assumes SPEED_KMH throughout. Google routes along roads and splits each leg into
		// steps.
		JsonObject leg = Json.of(
				"distance", Json.of("value", Math.round(meters), "text", distanceText(meters)),
				"duration", Json.of("value", secs, "text", durationText(secs)),
				"start_location", latLng(from[0], from[1]),
				"end_location", latLng(to[0], to[1]),
				"start_address", placeResult(from[0], from[1]).get("formatted_address").getAsString(),
				"end_address", placeResult(to[0], to[1]).get("formatted_address").getAsString());
		JsonArray legs = new JsonArray();
		legs.add(leg);
		JsonObject bounds = Json.of(
				"northeast", latLng(Math.max(from[0], to[0]), Math.max(from[1], to[1])),
				"southwest", latLng(Math.min(from[0], to[0]), Math.min(from[1], to[1])));
		JsonObject route = Json.of("summary", "straight line", "legs", legs,
				"overview_polyline", Json.of("points", encodePolyline(from, to)), "bounds", bounds);
		JsonArray routes = new JsonArray();
		routes.add(route);
		return Json.of("status", "OK", "routes", routes);
	}

	private JsonObject distanceMatrix(Map<String, String> query) {
		String origins = query.get("origins");
		String destinations = query.get("destinations");
		if (origins == null || destinations == null) {
			return Json.of("status", "INVALID_REQUEST", "rows", new JsonArray());
		}
		JsonArray rows = new JsonArray();
		JsonArray originAddresses = new JsonArray();
		JsonArray destinationAddresses = new JsonArray();
		// Origins and destinations are read only as "lat,lng" pairs split on '|'. One that does
		// not parse turns the whole answer into INVALID_REQUEST, where Google also takes addresses
		// and place ids and marks an unmatched one NOT_FOUND in its own element.
		for (String destination : destinations.split("\\|")) {
			double[] to = parseLatLng(destination);
			destinationAddresses.add(to == null ? "" : placeResult(to[0], to[1]).get("formatted_address").getAsString());
		}
		for (String origin : origins.split("\\|")) {
			double[] from = parseLatLng(origin);
			if (from == null) {
				return Json.of("status", "INVALID_REQUEST", "rows", new JsonArray());
			}
			originAddresses.add(placeResult(from[0], from[1]).get("formatted_address").getAsString());
			JsonArray elements = new JsonArray();
			for (String destination : destinations.split("\\|")) {
				double[] to = parseLatLng(destination);
				if (to == null) {
					return Json.of("status", "INVALID_REQUEST", "rows", new JsonArray());
				}
				double meters = distanceMeters(from[0], from[1], to[0], to[1]);
				long secs = seconds(meters);
				elements.add(Json.of("status", "OK",
						"distance", Json.of("value", Math.round(meters), "text", distanceText(meters)),
						"duration", Json.of("value", secs, "text", durationText(secs))));
			}
			rows.add(Json.of("elements", elements));
		}
		return Json.of("status", "OK", "origin_addresses", originAddresses,
				"destination_addresses", destinationAddresses, "rows", rows);
	}

	private JsonObject autocomplete(Map<String, String> query) {
		String input = query.get("input") == null ? "" : query.get("input").trim().toLowerCase(Locale.ROOT);
		JsonArray predictions = new JsonArray();
		if (!input.isEmpty()) {
			List<Place> starts = new ArrayList<>();
			List<Place> contains = new ArrayList<>();
			for (Place place : places) {
				String name = place.name.toLowerCase(Locale.ROOT);
				String full = (place.name + ", " + place.city).toLowerCase(Locale.ROOT);
				if (name.startsWith(input)) {
					starts.add(place);
				} else if (full.contains(input)) {
					contains.add(place);
				}
			}
			List<Place> found = new ArrayList<>(starts);
			found.addAll(contains);
			// There are at most eight predictions, where Google's autocomplete gives up to five.
			for (Place place : found.subList(0, Math.min(8, found.size()))) {
				predictions.add(Json.of("description", place.name + ", " + place.city,
						"place_id", "place-" + places.indexOf(place), "result", placeResult(place)));
			}
		}
		return Json.of("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS", "predictions", predictions);
	}
}
