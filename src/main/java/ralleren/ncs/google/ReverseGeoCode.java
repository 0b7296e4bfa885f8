/*
 * Turns a latitude and longitude into an Android Address by sending a reverse-geocode request
 * through HttpVolleyRequests and parsing the JSON reply. performReverseGeoCode stores the
 * coordinates and sends the request. The HTTP layer then calls callbackResponseReceived, which
 * either parses "results" in fromJson or builds an "Unknown Address" result. Both paths hand the
 * Address to the registered ReverseGeoCodeCallBack, so setReverseGeoCodeCallBack must be called
 * before a response arrives. The coordinates live in fields shared by the request and the later
 * parse.
 */
package ralleren.ncs.google;

import android.content.Context;
import android.location.Address;

import ralleren.ncs.classes.APIs;
import ralleren.ncs.classes.CallbackResponseListener;
import ralleren.ncs.classes.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that is used to Perform Reverse Geo-Code given Latitude and Longitude
 * points
 */
public class ReverseGeoCode implements CallbackResponseListener {

	List<Address> currAddressList = new ArrayList<Address>();
	private double lat, lng;

	/**
	 * The coordinates are kept in fields because fromJson runs later from the HTTP callback and
	 * copies them into the Address. For example, 12.5 and 77.25 give the query
	 * "?AppType=PDA&latlng=12.5,77.25".
	 */
	public void performReverseGeoCode(Context ctx, double mLatitude, double mLongitude) {
		this.lat = mLatitude;
		this.lng = mLongitude;

		HttpVolleyRequests req = new HttpVolleyRequests(ctx, this);
		req.getHttpResponse(APIs.REVERSE_GEOCODE, "?AppType=PDA&latlng=" + lat + "," + lng);
	}

	/**
	 * Stays null until setReverseGeoCodeCallBack is called, and both result paths call it without
	 * a null check.
	 */
	private ReverseGeoCodeCallBack _onReverseGeoCodeCompleted;

	public interface ReverseGeoCodeCallBack {
		void onReverseGeoCodeCompleted(Address result);

	}

	public void setReverseGeoCodeCallBack(ReverseGeoCodeCallBack _onReverseGeoCodeCompleted) {
		this._onReverseGeoCodeCompleted = _onReverseGeoCodeCompleted;
	}

	public void fromJson(JSONArray jsonArray) {
		// Only the first two results are examined; a reply with five results still gives maxCount
		// 2.
		int maxCount = jsonArray.length();
		if (maxCount > 2)
			maxCount = 2;
		Address address = new Address(Locale.US);
		StringBuilder stringBuilder = new StringBuilder();
		String strAddress = "";
		String sCity = "", sStreetNum = "", sPremise = "", sCountry = "", sZipCode = "", sAdminArea = "",
				sSubAdminArea = "", sRoute = "", sSubLocalityLevel1 = "", sSubLocalityLevel2 = "",
				sSubLocalityLevel3 = "", sNeighborhood = "";
		JSONArray jsonArrayAddressSplit;
		JSONObject addressObject;
		// Each field takes the first non-empty value it meets, so if the first result is
		// incomplete, the second result fills only the fields still empty.
		for (int index = 0; index < maxCount; index++) {
			try {
				addressObject = jsonArray.getJSONObject(index);
				for (int count = 0; count < addressObject.length(); count++) {
					jsonArrayAddressSplit = addressObject.getJSONArray("address_components");
					for (int splitCount = 0; splitCount < jsonArrayAddressSplit.length(); splitCount++) {
						JSONObject details = jsonArray.getJSONObject(index).getJSONArray("address_components")
								.getJSONObject(splitCount);
						if (details.has("types")) {
							JSONArray types = details.getJSONArray("types");
							for (int k = 0; k < types.length(); k++) {
								String type = types.getString(k);

								if (sStreetNum.equalsIgnoreCase("") && type.equalsIgnoreCase("street_number")) {
									sStreetNum = details.getString("long_name");
								} else if (sPremise.equalsIgnoreCase("") && type.equalsIgnoreCase("premise")) {
									sPremise = details.getString("long_name");
								} else if (sRoute.equalsIgnoreCase("") && type.equalsIgnoreCase("route")) {
									sRoute = details.getString("long_name");
								} else if (sNeighborhood.equalsIgnoreCase("") && type.equalsIgnoreCase("neighborhood")) {
									sNeighborhood = details.getString("long_name");
								} else if (sSubLocalityLevel1.equalsIgnoreCase("")
										&& type.equalsIgnoreCase("sublocality_level_1")) {
									sSubLocalityLevel1 = details.getString("long_name");
								} else if (sSubLocalityLevel2.equalsIgnoreCase("")
										&& type.equalsIgnoreCase("sublocality_level_2")) {
									sSubLocalityLevel2 = details.getString("long_name");
								} else if (sSubLocalityLevel3.equalsIgnoreCase("")
										&& type.equalsIgnoreCase("sublocality_level_3")) {
									sSubLocalityLevel3 = details.getString("long_name");
								} else if (type.equalsIgnoreCase("locality")) {
									// Locality has no emptiness check, so a later locality
									// component replaces whatever sCity held, including a county
									// taken from administrative_area_level_2.
									sCity = details.getString("long_name");
								} else if (sCity.equalsIgnoreCase("")
										&& type.equalsIgnoreCase("administrative_area_level_2")) {
									// While sCity is empty this branch claims
									// administrative_area_level_2, so sSubAdminArea is filled only
									// by such a component seen after a city is known.
									sCity = details.getString("long_name");
								} else if (sZipCode.equalsIgnoreCase("") && type.equalsIgnoreCase("postal_code")) {
									sZipCode = details.getString("long_name");
								} else if (sCountry.equalsIgnoreCase("") && type.equalsIgnoreCase("country")) {
									// The country uses short_name, giving a code rather than the
									// full name, which suits setCountryCode.
									sCountry = details.getString("short_name");
								} else if (sAdminArea.equalsIgnoreCase("")
										&& type.equalsIgnoreCase("administrative_area_level_1")) {
									sAdminArea = details.getString("long_name");
								} else if (sSubAdminArea.equalsIgnoreCase("")
										&& type.equalsIgnoreCase("administrative_area_level_2")) {
									sSubAdminArea = details.getString("long_name");
								}
							}
						}
					}
				}

				// Stop at the first result that yields a complete address
				if ((!sStreetNum.equals("") || !sPremise.equals(""))
						&& ((!sSubLocalityLevel1.equals("") && !sSubLocalityLevel2.equals("")) || !sRoute.equals(""))
						&& !sCity.equals("") && !sAdminArea.equals("") && !sCountry.equals("")) {
					break;
				}

			} catch (Exception e) {
				// A malformed result is logged and the loop moves on, keeping any fields it
				// gathered before the exception.
				e.printStackTrace();
			}
		}

		// A street number is preferred over a premise, and the text is empty when neither was
		// found.
		if (!sStreetNum.equals(""))
			strAddress = sStreetNum;
		else if (sPremise.equals(""))
			strAddress = "";
		else
			strAddress = sPremise;

		// A route whose name starts with "unnamed" in any case is dropped. Sublocalities are then
		// added from level 3 to level 1, each only if its text is not already present. For
		// example, "12" with level 2 "Block A" and level 1 "Sector 5" gives "12 Block A Sector 5".
		if (!sRoute.equals("") && !sRoute.toLowerCase().startsWith("unnamed"))
			strAddress = strAddress + " " + sRoute;
		else {
			if (!sSubLocalityLevel3.equals("") && !strAddress.contains(sSubLocalityLevel3))
				strAddress = strAddress + " " + sSubLocalityLevel3;
			if (!sSubLocalityLevel2.equals("") && !strAddress.contains(sSubLocalityLevel2))
				strAddress = strAddress + " " + sSubLocalityLevel2;
			if (!sSubLocalityLevel1.equals("") && !strAddress.contains(sSubLocalityLevel1))
				strAddress = strAddress + " " + sSubLocalityLevel1;
		}

		// With "12 Main St", "Springfield", "Illinois", "62701" and "US" this builds "12 Main St,
		// Springfield, Illinois 62701, US". Empty parts still keep their separators, and an empty
		// street part is replaced by the neighborhood.
		stringBuilder.append(strAddress.equals("") ? sNeighborhood : strAddress).append(", ").append(sCity)
				.append(", ").append(sAdminArea).append(" ").append(sZipCode).append(", ").append(sCountry);
		address.setAddressLine(0, stringBuilder.toString());
		address.setSubLocality("");
		address.setAdminArea(sAdminArea);
		address.setLocality(sCity);
		address.setCountryCode(sCountry);
		address.setPostalCode(sZipCode);
		address.setSubAdminArea(sSubAdminArea);
		address.setLatitude(lat);
		address.setLongitude(lng);

		// Called even when no component matched, with an Address made mostly of empty strings.
		_onReverseGeoCodeCompleted.onReverseGeoCodeCompleted(address);
	}

	@Override
	public void callbackResponseReceived(int multipleApiCalledCode, JSONObject jsonResponse, int cycleNum,
			String responseId) {
		try {
			// A null response gives no callback at all.
			if (multipleApiCalledCode == APIs.REVERSE_GEOCODE && jsonResponse != null) {
				// Any status other than "OK", or a missing one, gives an "Unknown Address" result
				// with no coordinates set.
				if (jsonResponse.has("status") && jsonResponse.get("status").equals(Status.OK.name())) {
					JSONArray jsonArray = jsonResponse.getJSONArray("results");
					fromJson(jsonArray);
				} else {
					Address address = new Address(Locale.US);
					address.setAddressLine(0, "Unknown Address");
					_onReverseGeoCodeCompleted.onReverseGeoCodeCompleted(address);
				}
			}
		} catch (Exception e) {
			// A parse or callback failure is only logged, so the listener is not told.
			e.printStackTrace();
		}

	}
}
