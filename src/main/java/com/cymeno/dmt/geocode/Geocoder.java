/*
 * Builds request URLs for Google's Geocoding, Places (nearby search and place details) and
 * Distance Matrix web services, fetches them with an HTTP GET, and turns the JSON replies into
 * GeocodeRecord, MatchRecord and DistanceRecord values. Each public call takes the same path: a
 * build method assembles the URL with the API key appended last, getRequest reads the whole body
 * as one string, a parse method fills records, and the public method turns a null parse result
 * into an IOException carrying the reply status. The one shared instance from getInstance holds
 * the JSON parser, the status of the last parsed reply and the nearby-search paging tokens, so
 * getLastRequestStatus and the token getters describe whichever call parsed last.
 */
package com.cymeno.dmt.geocode;

import com.cymeno.dmt.types.DistanceRecord;
import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.GeocodeRecord;
import com.cymeno.dmt.types.MatchRecord;
import com.cymeno.dmt.util.DmtProperties;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LatLng;
import com.cymeno.dmt.util.LogTranslator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Geocoder 
{
	public static final String TAG = Geocoder.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);	
	
	/* Base Google URLS */
	private static final String googleBaseUrl    = DmtProperties.getProperty("geocoder.base.url", "https://maps.googleapis.com/maps/api");
	/**
	 * Each endpoint is the configured base plus a fixed path segment, so changing
	 * geocoder.base.url moves all three services together.
	 */
	private static final String googleGeocodeUrl = googleBaseUrl + "/geocode";
	private static final String googlePlaceUrl   = googleBaseUrl + "/place";
	private static final String googleDistanceUrl= googleBaseUrl + "/distancematrix";
	
	/* Google Place Searches */
	private static final String detailSearch     = "details";
	/**
	 * Both are path segments placed under googlePlaceUrl, ahead of the response type.
	 */
	private static final String nearbySearch     = "nearbysearch";
	
	/* Response Types for searches */
	private static final String JSON = "json"; 	
	
	/* API_KEY for Google */
	private static final String API_KEY = "key=" + DmtProperties.getProperty("geocoder.api.key");	
	
	/**
	 * Created on the first getInstance call and then kept for the life of the class.
	 */
	private static Geocoder instance = null;
	
	/**
	 * One parser is reused by every parse method of the shared instance.
	 */
	private JSONParser parser;
	
	/* Possible RC resulting from query */
    public static final String STATUS_OK = "OK";
    /**
     * Of these, only STATUS_OK is compared inside this class; the rest let callers interpret
     * getLastRequestStatus.
     */
    public static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
    public static final String STATUS_INVALID_REQUEST = "INVALID_REQUEST";
    public static final String STATUS_MAX_ELEMENTS_EXCEEDED = "MAX_ELEMENTS_EXCEEDED";
    public static final String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
    public static final String STATUS_REQUEST_DENIED = "REQUEST_DENIED";
    public static final String STATUS_UNKNOWN_ERROR = "UNKNOWN_ERROR";
	
	/* Types of location Match */
	public static final String LT_ROOFTOP = "ROOFTOP";
	public static final String LT_RANGE_INTERPOLATED = "RANGE_INTERPOLATED";
	public static final String LT_GEOMETRIC_CENTER = "GEOMETRIC_CENTER";
	public static final String LT_APPROXIMATE = "APPROXIMATE";

	/* BEGIN LOCAL INSTANCE DATA */
	private String status;
	/**
	 * nextToken holds the next_page_token of the latest OK nearby reply, and prevToken holds the
	 * token it replaced; nearbySearch clears both when it is called without a "token" parameter.
	 */
	private String prevToken = null;
	private String nextToken = null;
	/* END LOCAL INSTANCE DATA */
	
	/*--------------------------------------------------------------------------------------------------------------
	 * Local Instance Methods 
	 *--------------------------------------------------------------------------------------------------------------*/
	private Geocoder()
	{
		parser = new JSONParser(); 
	}
	
	/**
	 * Lazily creates the shared instance; the public search methods also route their build,
	 * request and parse steps through it.
	 */
	public static Geocoder getInstance()
	{
		if (instance == null) instance = new Geocoder();
		return instance;
	}
	
	private void resetTokens()
	{
		prevToken = null;
		nextToken = null;
	}
	
	/**
	 * Null until a reply has been parsed; after a failed distance element it holds the element
	 * status with an "element:" prefix.
	 */
	public String getLastRequestStatus()
	{
		return this.status;
	}
	
	public String getPrevToken()
	{
		return this.prevToken;
	}
	
	public String getNextToken()
	{
		return this.nextToken;
	}
	
	/**
	 * Only spaces change, for example "Main St" becomes "Main+St"; every other character is
	 * returned as it is.
	 */
	public static String getParameterString( String value )
	{
		return value.replaceAll(" ", "+");
	}
	
	/* Mask the API key so it does not end up in logs or error messages */
	private static String hideKey(String url)
	{
		// A plain text replacement of the exact "key=" plus configured key, so it masks only URLs
		// built with API_KEY.
		return url.replace(API_KEY, "key=***");
	}
	
	/**
	 * Only a 200 status counts as success; any other code, other 2xx codes included, becomes an
	 * IOException whose message carries the masked URL.
	 */
	private String getRequest(String url) throws IOException
	{
		Log.t(TAG, "getRequest( " + hideKey(url) + " )");
		URL obj = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
		conn.setRequestMethod("GET");
		if (conn.getResponseCode() != 200)
		{
			// The connection is released first; the response code stays known for the message.
			conn.disconnect();
			throw new IOException("URL: "
			   + hideKey(url)
			   + ", Response: "
			   + conn.getResponseCode());
			
		} 
		
		// Attach reader to the input stream and read the response from the url
		// The services answer in UTF-8, whatever the platform's charset.
		InputStreamReader isr = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
		BufferedReader reader = new BufferedReader(isr);
		// readLine drops line breaks, so a reply spread over several lines comes back joined into
		// one line, which the JSON parser accepts because those breaks were only whitespace
		// between tokens.
		StringBuffer buffer = new StringBuffer();
		try
		{
			String line = reader.readLine();
			while (line != null)
			{
				buffer.append(line);
				line = reader.readLine();
			}
		}
		finally
		{
			// close the reader, also when a read fails
			reader.close();
		}
        Log.d(TAG, "Returning " + buffer.length() + " characters.");
		return buffer.toString();
	}
	
	
	/**
	 * The coordinates go in unescaped through getDisplayString; the type argument is the response
	 * format, and every caller here passes JSON.
	 */
	private String buildReverseGeocodeSearch(String type, LatLng latlng)
	{
		
		String url = googleGeocodeUrl
				+ "/" + type
				+ "?latlng=" + latlng.getDisplayString()
				+ "&" + API_KEY;
		Log.d(TAG,"url=" + hideKey(url));
		return url;
	}
	
	/**
	 * Unlike coordinates and place ids, the free-text address is passed through
	 * DmtUtils.toUrlString before it is appended.
	 */
	private String buildGeocodeSearch(String type, String address)
	{
		String url = googleGeocodeUrl
				+ "/" + type
				+ "?address=" + DmtUtils.toUrlString(address)
				+ "&" + API_KEY;
		Log.d(TAG,"url=" + hideKey(url));
		return url;
	}
	
	/**
	 * Each map entry is appended as key=value& in HashMap iteration order, with no escaping, so
	 * callers must pass values ready to send; the API key closes the query, so no trailing
	 * ampersand remains.
	 */
	private String buildNearbySearch(String type, HashMap<String, String> params)
	{
		String url = googlePlaceUrl
				+ "/" + nearbySearch
				+ "/" + type
				+ "?";
		for (String s : params.keySet())
		{
			url += s + "=" + params.get(s) + "&";
		}
		url += API_KEY;
		Log.d(TAG,"url=" + hideKey(url));
		return url;		
	}
	
	/**
	 * The place id is appended as given, with no escaping.
	 */
	private String buildDetailSearch(String type, String placeId)
	{
		String url = googlePlaceUrl
				+ "/" + detailSearch
				+ "/" + type
				+ "?placeid=" + placeId
				+ "&" + API_KEY;
		Log.d(TAG,"url=" + hideKey(url));
		return url;		
	}
	
	/**
	 * Builds the query the same way as buildNearbySearch; getDistance supplies the origins and
	 * destinations entries.
	 */
	private String buildDistanceSearch(String type, HashMap<String, String> params)
	{
		String url = googleDistanceUrl
				+ "/" + type
				+ "?";
		for (String s : params.keySet())
		{
			url += s + "=" + params.get(s) + "&";
		}
		url += API_KEY;
		Log.d(TAG,"url=" + hideKey(url));
		return url;		
	}
	
	/**
	 * Returns null when the reply status is not OK, leaving the reason in status, and throws
	 * IOException when the JSON cannot be parsed or an OK reply has no results.
	 */
	private ArrayList<GeocodeRecord> parseGeocodeSearchResponse( String result ) throws IOException
	{
		Log.t(TAG, "parseGeocodeSearchResponse( " + result + " )");
		try
		{
			ArrayList<GeocodeRecord> list = new ArrayList<GeocodeRecord>();
			
			// Parse the response
			Object obj = parser.parse(result);
			Log.d(TAG, "obj: " + obj);
			JSONObject jObj = (JSONObject) obj;
			
			// Check the status
			status = (String) jObj.get("status");
			Log.d(TAG, "Status: " + status);
			// The status check comes first, so a ZERO_RESULTS reply returns null and the
			// empty-result throw below fires only for an OK reply with no results.
			if (!status.equals(STATUS_OK)) return null;
			
			JSONArray results = (JSONArray) jObj.get("results");
			if (results.size() == 0) throw new IOException("Result set is empty");
			
			for (Object iObj : results)
			{
				GeocodeRecord gr = GeocodeRecord.EMPTY.copy();
				JSONObject resultItem = (JSONObject) iObj;
				
				JSONArray address = (JSONArray) resultItem.get("address_components");
				// Components are applied in reply order, which matters because a route appends to
				// the address that a preceding street_number set.
				Iterator<JSONObject> itr = address.iterator();
				while (itr.hasNext())
				{
					setAddressComponent(gr, itr.next());
				}
				
				gr.setPlaceId( (String) resultItem.get("place_id"));
				// Stored as text: an absent rating becomes an empty string.
				gr.setRating(getDoubleValue(resultItem, "rating"));

				JSONArray types = (JSONArray) resultItem.get("types");
				// Only the first entry of types is kept; an empty types array makes get(0) throw
				// IndexOutOfBoundsException.
				gr.setLocationType((String) types.get(0));
				
				JSONObject geometry = (JSONObject) resultItem.get("geometry");
				JSONObject location = (JSONObject) geometry.get("location");
				
				// Cast through Number because json-simple yields Long for whole numbers and Double
				// otherwise, so a latitude written as 40 still converts.
				double lat = ((Number) location.get("lat")).doubleValue();
				double lng = ((Number) location.get("lng")).doubleValue();
				gr.setGeoLocation(new LatLng(lat, lng));

				Log.d(TAG, "Adding " + gr);
				list.add(gr);
			}

			Log.d(TAG, "Number of Results: " + list.size());
			return list;
		}
		catch (ParseException pe)
		{
			throw new IOException("Failed to parse URL - " + pe);
		}
		
		
	}
	
	/**
	 * Works like parseGeocodeSearchResponse but also shifts the paging tokens, reads the place
	 * name into the store field and falls back to the vicinity text when a result has no address
	 * components.
	 */
	private ArrayList<GeocodeRecord> parseNearbySearchResponse(String result) throws IOException
	{
		Log.t(TAG, "parseNearbySearchResponse( " + result + " )");
		try
		{
			ArrayList<GeocodeRecord> list = new ArrayList<GeocodeRecord>();
			
			Object obj = parser.parse(result);
			Log.d(TAG, "obj: " + obj);
			JSONObject jObj = (JSONObject) obj;
			
			/* Check the status */
			status = (String) jObj.get("status");
			Log.d(TAG, "Status: " + status);
			if (!status.equals(STATUS_OK)) return null;
			
			/* Save the token */
			if (nextToken != null) prevToken = nextToken;
			nextToken = (String) jObj.get("next_page_token");
			
			/* retrieve the results */
			JSONArray results = (JSONArray) jObj.get("results");
			Log.d(TAG, "Results: " + results.size());
			if (results.size() == 0) throw new IOException("result set is empty");
			for (Object iObj : results)
			{
				
				GeocodeRecord gr = GeocodeRecord.EMPTY.copy();
				
				/* Deal with the address */
				JSONObject resultItem = (JSONObject) iObj;
				Log.d(TAG, "Item: " + resultItem);
				
				// Use the address components when present, otherwise fall back to the vicinity
				JSONArray address = (JSONArray) resultItem.get("address_components");
				if (address != null)
				{
					Log.d(TAG, "Address: " + address);
					Iterator<JSONObject> itr = address.iterator();
					while (itr.hasNext())
					{
						setAddressComponent(gr, itr.next());
					}
				}
				else
				{
					// The whole vicinity text becomes the address, and city, state, zip and the
					// other address fields keep the template's values.
					gr.setAddress( (String) resultItem.get("vicinity"));
				}
				
				/* Determine the place_id */
				gr.setPlaceId( (String) resultItem.get("place_id"));
				
				// Set after the address components, so the name replaces any store value that the
				// default branch of setAddressComponent wrote.
				gr.setStore( (String) resultItem.get("name"));
				gr.setRating(getDoubleValue(resultItem, "rating"));
				
				JSONArray types = (JSONArray) resultItem.get("types");
				gr.setLocationType((String) types.get(0));
				
				JSONObject geometry = (JSONObject) resultItem.get("geometry");
				JSONObject location = (JSONObject) geometry.get("location");
				
				double lat = ((Number) location.get("lat")).doubleValue();
				double lng = ((Number) location.get("lng")).doubleValue();
				gr.setGeoLocation(new LatLng(lat, lng));
				
				Log.d(TAG, "Adding " + gr);
				list.add(gr);
			}
			
			Log.d(TAG, "Number of Results: " + list.size());
			return list;
		}
		catch (ParseException pe)
		{
			throw new IOException("Failed to parse URL - " + pe);
		}


	}
	
	/**
	 * Returns the number's double form as text, so 4 becomes "4.0" and 4.5 stays "4.5"; a missing
	 * key or JSON null gives an empty string.
	 */
	private String getDoubleValue(JSONObject obj, String key)
	{
		Object rObj = obj.get(key);
		
		if (rObj != null)
		{
			double val = ((Number) rObj).doubleValue();
			return Double.toString(val);	
			
		}			
		else
			return "";

	}
	
	/**
	 * Reads a single place from the object under "results" and fills it like a geocode result,
	 * plus the UTC offset; a non-OK status returns null.
	 */
	private GeocodeRecord parseDetailSearchResponse(String result) throws IOException
	{
		Log.t(TAG, "parseNearbySearchResponse( " + result + " )");
		try
		{
			// Parse the response
			Object obj = parser.parse(result);
			Log.d(TAG, "obj: " + obj);
			JSONObject jObj = (JSONObject) obj;
			
			// Check the status
			status = (String) jObj.get("status");
			Log.d(TAG, "Status: " + status);
			if (!status.equals(STATUS_OK)) return null;
			
			// There will be only one result
			GeocodeRecord gr = GeocodeRecord.EMPTY.copy();
			JSONObject resultItem = (JSONObject) jObj.get("results");
            gr.setPlaceId( (String) resultItem.get("place_id"));
			
			JSONArray address = (JSONArray) resultItem.get("address_components");
			Iterator<JSONObject> itr = address.iterator();
			while (itr.hasNext())
			{
				setAddressComponent( gr, itr.next());
			}

			gr.setRating(getDoubleValue(resultItem, "rating"));
			
			JSONArray types = (JSONArray) resultItem.get("types");
			gr.setLocationType((String) types.get(0));
			
			JSONObject geometry = (JSONObject) resultItem.get("geometry");
			JSONObject location = (JSONObject) geometry.get("location");
			double lat = ((Number) location.get("lat")).doubleValue();
			double lng = ((Number) location.get("lng")).doubleValue();
			gr.setGeoLocation(new LatLng(lat, lng));
			
			gr.setUtcOffset((String) resultItem.get("utc_offset"));
			
			Log.d(TAG, "Returning " + gr);
			return gr;
		}
		catch (ParseException pe)
		{
			throw new IOException("Failed to parse URL - " + pe);
		}


	}
	
	/**
	 * Reads only the first origin, destination, row and element, which matches the single origin
	 * and destination that getDistance sends.
	 */
	public DistanceRecord parseDistanceMatrixResponse(String result) throws IOException
	{
		Log.t(TAG, "parseDistanceMatrixResponse( " + result + " )");
		try
		{
			// Parse the response
			Object obj = parser.parse(result);
			Log.d(TAG, "obj: " + obj);
			JSONObject jObj = (JSONObject) obj;
			
			/* Check the status */
			status = (String) jObj.get("status");
			Log.d(TAG, "Status: " + status);
			// On failure the shared DistanceRecord.EMPTY itself is returned, while a successful
			// reply is built on a copy of it.
			if (!status.equals(STATUS_OK)) return DistanceRecord.EMPTY;
			
			DistanceRecord dr = DistanceRecord.EMPTY.copy();

			/* Pull the destination address */
			JSONArray dstA = (JSONArray) jObj.get("destination_addresses");
			String dstAddress = (String) dstA.get(0);
			// The formatted address string is split back into record fields by
			// GeocodeRecord.parseAddress.
			dr.setDestination(GeocodeRecord.parseAddress(dstAddress));
			
			/* Pull the origin address */
			JSONArray orgA = (JSONArray) jObj.get("origin_addresses");
			String orgAddress = (String) orgA.get(0);
			dr.setOrigin(GeocodeRecord.parseAddress(orgAddress));
			
			/* Navigate down to the element that has the result */
			JSONArray rows = (JSONArray) jObj.get("rows");
			JSONObject rowObj = (JSONObject) rows.get(0);
			
			JSONArray elements = (JSONArray) rowObj.get("elements");
			JSONObject elObj = (JSONObject) elements.get(0);
			
			/* Check if this was a valid result */
			String elementStatus = (String) elObj.get("status");
			// A top-level OK can still carry a failed pair; the status then records the element's
			// result, for example "element:ZERO_RESULTS", so callers can tell the two failures
			// apart.
			if (!elementStatus.equals(STATUS_OK))
			{
				status = "element:" + elementStatus;
				return DistanceRecord.EMPTY;
			}
			
			JSONObject distance = (JSONObject) elObj.get("distance");
			dr.setTextDistance((String) distance.get("text"));
			// The text form is the service's display string, while value is the numeric distance
			// in meters; the duration value below is in seconds.
			dr.setDistance( ((Number) distance.get("value")).longValue());
			
			
			JSONObject duration = (JSONObject) elObj.get("duration");
			dr.setDuration( ((Number) duration.get("value")).longValue());
			
			Log.d(TAG, "Returning: " + dr);
			return dr;
		}
		catch (ParseException pe)
		{
			throw new IOException("Failed to parse URL - " + pe);
		}
	}
	
	/**
	 * Uses only the short_name and the first listed type of each component, and maps that type
	 * onto one record field.
	 */
	private void setAddressComponent(GeocodeRecord gr, JSONObject resultObj)  throws IOException
	{
		Log.t(TAG, "setAddressComponent( " + gr + ", " + resultObj + " )");
		String value = (String) resultObj.get("short_name");
		JSONArray types = (JSONArray) resultObj.get("types");
		String type = (String) types.get(0);
		Log.d(TAG,"type: " + type + ", value: " + value);
		switch(type)
		{
		case "postal_code_suffix":
			break;
		// street_number replaces the address and route appends to it, so "1600" followed by "Main
		// St" gives "1600 Main St".
		case "street_number":
			gr.setAddress(value);
			break;
		case "route":
			// A null address turns into the text "null", so a route without a
			// street number before it gives an address such as "null Main St".
			gr.setAddress(gr.getAddress() + " " + value);
			break;
		case "locality":
			gr.setCity(value);
			break;
		case "administrative_area_level_2":
			gr.setCounty(value);
			break;
		case "administrative_area_level_1":
			gr.setState(value);
			break;
		case "country":
			gr.setCountry(value);
			break;
		case "postal_code":
			gr.setZip(value);
			break;
		// Every unrecognised type overwrites store, so when several such components appear, the
		// last one wins.
		default:
			Log.d(TAG, "Adding " + type + " to store (" + value + ")");
			gr.setStore(value);
			break;
		}				
	}
	

	/**
	 * Keeps the input order; an empty list gives an empty list.
	 */
	private ArrayList<MatchRecord> buildMatchRecordList(ArrayList<GeocodeRecord> list)
	{
		/*--------------------------------------------------------------------------------------*
		 * Turns the List <GeocodeRecord> into a List <MatchRecord> by wrapping each record.    *
		 *--------------------------------------------------------------------------------------*/
		ArrayList<MatchRecord> newList = new ArrayList<MatchRecord>();
		
		for(GeocodeRecord gr:list){
			newList.add(new MatchRecord(gr));
		}
		
		return newList;
	}
	/*--------------------------------------------------------------------------------------------------------------
	 * Instance Methods 
	 *--------------------------------------------------------------------------------------------------------------*/
	
	public DistanceRecord getDistance(EventRecord origin, EventRecord dest) throws IOException
	{
		Log.t(TAG,"getDistance( " + origin + ", " + dest + " )");
		HashMap<String,String> params = new HashMap<String,String>();
		// Delegates with a fresh map, so no extra query parameters are sent.
		return getDistance(origin, dest, params);
	}
	
	/**
	 * For each end, the place id wins when non-empty (sent as "place_id:" plus the id), then a
	 * valid mobile location, and otherwise the escaped formatted address. The origins and
	 * destinations entries are written into the caller's map, replacing any already there.
	 */
	public DistanceRecord getDistance(EventRecord origin, EventRecord dest, HashMap<String,String> params) throws IOException
	{
        Log.t(TAG,"getDistance( " + origin + ", " + dest + ", " + params.size() + " )");
        if (!origin.getGeoData().getPlaceId().isEmpty()) params.put("origins", "place_id:" + origin.getGeoData().getPlaceId());
        else if (origin.getMobileData().getLocation().isValid()) params.put("origins",origin.getMobileData().getLocation().getDisplayString());
        else params.put("origins", DmtUtils.toUrlString(origin.getGeoData().getFormattedAddress()));
        
        if (!dest.getGeoData().getPlaceId().isEmpty()) params.put("destinations", "place_id:" + dest.getGeoData().getPlaceId());
        else if (dest.getMobileData().getLocation().isValid()) params.put("destinations",dest.getMobileData().getLocation().getDisplayString());
        else params.put("destinations", DmtUtils.toUrlString(dest.getGeoData().getFormattedAddress()));
        
		// Build the distance search
		String url = buildDistanceSearch(JSON, params);
		
		// Perform the http get to the distance site
		String data = getRequest(url);
		
		// Parse and return the response
		return parseDistanceMatrixResponse(data);
	}
	
	/**
	 * Parse results are read from the shared instance; a null list becomes an IOException naming
	 * the status, for example "RC=ZERO_RESULTS".
	 */
	public ArrayList<MatchRecord> reverseGeocode(LatLng latlng) throws IOException
	{
		Log.t(TAG, "reverseGeocode( " + latlng + " )");
		
		/* build geocode Search */
		String url = getInstance().buildReverseGeocodeSearch(JSON, latlng);
		
		/* Make Request to Google */
		String data = getInstance().getRequest(url);
		
		/* Parse response */
		ArrayList<GeocodeRecord> list = getInstance().parseGeocodeSearchResponse(data);
		
		// Read after parsing, because the parse step is what sets the status.
		String status = getInstance().getLastRequestStatus();
		if (list == null) throw new IOException("Last Request did not work, RC=" + status);
		
		/* Pass along the value */
		return buildMatchRecordList(list);
	}
	
	/**
	 * Same steps as reverseGeocode, with an address query instead of coordinates.
	 */
	public ArrayList<MatchRecord> geocode(String address) throws IOException
	{
		Log.t(TAG, "geocode( " + address + " )");
		
		/* build geocode Search */
		String url = getInstance().buildGeocodeSearch(JSON, address);
		
		/* Make Request to Google */
		String data = getInstance().getRequest(url);
		
		/* Parse response */
		ArrayList<GeocodeRecord> list = getInstance().parseGeocodeSearchResponse(data);
		
		String status = getInstance().getLastRequestStatus();
		if (list == null) throw new IOException("Last Request did not work, RC=" + status);
		
		/* Pass along the value */
		return buildMatchRecordList(list);
	}
	
	/**
	 * Writes the location into the caller's map, replacing any earlier location entry; any other
	 * entries, a "token" among them, are sent as query parameters unchanged.
	 */
	public ArrayList<MatchRecord> nearbySearch(LatLng latlng, HashMap<String, String> params) throws IOException
    {
        Log.t(TAG, "nearbySearch( " + latlng + ", " + params.size() + " )");
        params.put("location",latlng.getDisplayString());
        String url = getInstance().buildNearbySearch(JSON, params);
        
        String data = getInstance().getRequest(url);
        
        // Reset the paging tokens unless a token was passed
        if (params.get("token") == null) resetTokens();
        ArrayList<GeocodeRecord> list = getInstance().parseNearbySearchResponse(data);
        String status = getInstance().getLastRequestStatus();
        if (list == null) throw new IOException("Last Request did not work, RC=" + status);

        return buildMatchRecordList(list);
    }

	/**
	 * Returns one record for the place id, or throws IOException carrying the reply status when
	 * the reply is not OK.
	 */
	public GeocodeRecord detail(String placeId) throws IOException
	{
		Log.t(TAG, "detail( " + placeId + " )");
		String url = getInstance().buildDetailSearch(JSON, placeId);
		String data = getInstance().getRequest(url);
		GeocodeRecord gr = getInstance().parseDetailSearchResponse(data);
		
		String status = getInstance().getLastRequestStatus();
		if (gr == null) throw new IOException("Last Request did not work, RC=" + status);
		return gr;
	}

}
