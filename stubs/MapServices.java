/*
 * A small local stand-in for the map web services, for this machine, where the real ones cannot be
 * reached. It answers the five requests that com.cymeno.dmt.geocode.Geocoder makes (geocode and
 * reverse geocode, place nearby search, place details, distance matrix) from the places file beside
 * it (places.txt), in the JSON that Geocoder's parsers read. Not part of the program's build.
 *
 *   java stubs/MapServices.java PORT [places file]     then geocoder.base.url=http://localhost:PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Main loads each pipe-separated line of the places file into the shared places list, then each
 * handler decodes the query, runs one service method over that list and writes its JSON, with any
 * runtime failure becoming INVALID_REQUEST.
 */
public class MapServices {
	// Columns of the places file
	static final int NAME = 0, ID = 1, NUMBER = 2, STREET = 3, CITY = 4, COUNTY = 5, STATE = 6, ZIP = 7,
			COUNTRY = 8, LAT = 9, LNG = 10, TYPES = 11, RATING = 12, OFFSET = 13;
	static final double EARTH_M = 6371000.0;
	static final double SPEED_MS = 40 / 3.6;	// travel time at 40 km/h
	static final double REVERSE_M = 50;			// reverse geocode: places this close to the point
	static final List<String[]> places = new ArrayList<String[]>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/places.txt"))) {
			if (!line.startsWith("#") && !line.isBlank()) places.add(line.split("\\|", -1));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/geocode/json", handler(MapServices::geocode));
		server.createContext("/place/nearbysearch/json", handler(MapServices::nearby));
		server.createContext("/place/details/json", handler(MapServices::details));
		server.createContext("/distancematrix/json", handler(MapServices::matrix));
		server.start();
		System.out.println("Map services stand-in: " + places.size() + " places on http://localhost:" + args[0]);
	}

	static HttpHandler handler(Function<Map<String, String>, String> service) {
		return ex -> {
			String json;
			try {
				// No key parameter is checked here, unlike the real services, which deny a request
				// without a valid key.
				json = service.apply(query(ex));
			} catch (RuntimeException e) {	// unreadable number or parameter
				json = status("INVALID_REQUEST");
			}
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		};
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : (raw == null) ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	// Geocode: every word of the address is a word of the place; reverse: places near latlng
	static String geocode(Map<String, String> q) {
		List<String[]> found = new ArrayList<String[]>();
		if (q.containsKey("latlng")) {
			double[] p = point(q.get("latlng"));
			for (String[] pl : byDistance(p)) {
				// Only places within REVERSE_M are kept, so a point far from every place gives
				// ZERO_RESULTS, where the real service still returns the nearest address.
				if (meters(p, pl) <= REVERSE_M) found.add(pl);
			}
		} else {
			List<String> words = words(q.getOrDefault("address", ""));
			if (words.isEmpty()) return status("INVALID_REQUEST");
			for (String[] pl : places) {
				if (words(String.join(" ", Arrays.copyOf(pl, LAT))).containsAll(words)) found.add(pl);
			}
		}
		List<String> results = new ArrayList<String>();
		for (String[] pl : found) results.add(place(pl, false));
		return results(results);
	}

	// Nearby search: places within radius metres of location whose name has the keyword
	static String nearby(Map<String, String> q) {
		double[] p = point(q.get("location"));
		double radius = Double.parseDouble(q.get("radius"));
		String keyword = q.getOrDefault("keyword", "").toLowerCase();
		List<String> results = new ArrayList<String>();
		// Results come nearest first, not by prominence as in the real search's default, and the
		// keyword is matched against the name only.
		for (String[] pl : byDistance(p)) {
			if (meters(p, pl) <= radius && pl[NAME].toLowerCase().contains(keyword)) {
				results.add("{\"name\":" + str(pl[NAME]) + ",\"vicinity\":" + str(pl[NUMBER] + " " + pl[STREET] + ", " + pl[CITY])
						+ "," + common(pl) + "}");
			}
		}
		return results(results);
	}

	static String details(Map<String, String> q) {
		String id = q.get("placeid");
		if (id == null || id.isEmpty()) return status("INVALID_REQUEST");
		String[] pl = find(id);
		return (pl == null) ? status("NOT_FOUND") : "{\"status\":\"OK\",\"results\":" + place(pl, true) + "}";
	}

	// Distance matrix: great-circle distance and the travel time at SPEED_MS, first origin to first destination
	static String matrix(Map<String, String> q) {
		// Only the first origin and first destination are used, so the answer always has one row
		// and one element, unlike the real matrix with a row per origin.
		String[] from = locate(q.get("origins").split("\\|")[0]);
		String[] to = locate(q.get("destinations").split("\\|")[0]);
		String element = "{\"status\":\"NOT_FOUND\"}";
		if (from != null && to != null) {
			long m = Math.round(meters(point(from[LAT] + "," + from[LNG]), to));
			String text = (m < 1000) ? m + " m" : Math.round(m / 100.0) / 10.0 + " km";
			element = "{\"status\":\"OK\",\"distance\":{\"text\":" + str(text) + ",\"value\":" + m
					+ "},\"duration\":{\"value\":" + Math.round(m / SPEED_MS) + "}}";
		}
		return "{\"status\":\"OK\",\"origin_addresses\":[" + str(address(from)) + "],\"destination_addresses\":["
				+ str(address(to)) + "],\"rows\":[{\"elements\":[" + element + "]}]}";
	}

	// "place_id:<id>" is that place; "lat,lng" is the point, with the address of the nearest place
	static String[] locate(String where) {
		if (where.startsWith("place_id:")) return find(where.substring(9));
		double[] p;
		try {
			p = point(where);
		} catch (RuntimeException e) {
			return null;
		}
		String[] pl = byDistance(p).get(0).clone();
		pl[LAT] = Double.toString(p[0]);
		pl[LNG] = Double.toString(p[1]);
		return pl;
	}

	static String place(String[] pl, boolean details) {
		String[][] parts = { { pl[NAME], "point_of_interest" }, { pl[NUMBER], "street_number" }, { pl[STREET], "route" },
				{ pl[CITY], "locality" }, { pl[COUNTY], "administrative_area_level_2" },
				{ pl[STATE], "administrative_area_level_1" }, { pl[COUNTRY], "country" }, { pl[ZIP], "postal_code" } };
		StringBuilder sb = new StringBuilder("{\"address_components\":[");
		for (String[] c : parts) {
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",");
			sb.append("{\"short_name\":").append(str(c[0])).append(",\"types\":[\"").append(c[1]).append("\"]}");
		}
		sb.append("],").append(common(pl));
		if (details) sb.append(",\"utc_offset\":").append(str(pl[OFFSET]));
		return sb.append("}").toString();
	}

	static String common(String[] pl) {
		String types = "\"" + String.join("\",\"", pl[TYPES].split(";")) + "\"";
		String rating = pl[RATING].isEmpty() ? "" : ",\"rating\":" + Double.parseDouble(pl[RATING]);
		return "\"place_id\":" + str(pl[ID]) + ",\"types\":[" + types + "]" + rating + ",\"geometry\":{\"location\":{\"lat\":"
				+ Double.parseDouble(pl[LAT]) + ",\"lng\":" + Double.parseDouble(pl[LNG]) + "}}";
	}

	static String results(List<String> results) {
		return results.isEmpty() ? status("ZERO_RESULTS")
				: "{\"status\":\"OK\",\"results\":[" + String.join(",", results) + "]}";
	}

	static String address(String[] pl) {
		return (pl == null) ? "" : pl[NUMBER] + " " + pl[STREET] + ", " + pl[CITY] + ", " + pl[STATE] + " " + pl[ZIP] + ", " + pl[COUNTRY];
	}

	static String[] find(String id) {
		for (String[] pl : places) {
			if (pl[ID].equals(id)) return pl;
		}
		return null;
	}

	static List<String[]> byDistance(double[] p) {
		List<String[]> list = new ArrayList<String[]>(places);
		list.sort(Comparator.comparingDouble(pl -> meters(p, pl)));
		return list;
	}

	static double[] point(String latlng) {
		String[] s = latlng.split(",");
		return new double[] { Double.parseDouble(s[0].trim()), Double.parseDouble(s[1].trim()) };
	}

	static double meters(double[] p, String[] pl) {
		double lat1 = Math.toRadians(p[0]), lat2 = Math.toRadians(Double.parseDouble(pl[LAT]));
		double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(pl[LNG]) - p[1]);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_M * Math.asin(Math.sqrt(a));
	}

	static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String w : text.toLowerCase().split("[^a-z0-9]+")) {
			if (!w.isEmpty()) words.add(w);
		}
		return words;
	}

	static String status(String status) {
		return "{\"status\":\"" + status + "\"}";
	}

	static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
