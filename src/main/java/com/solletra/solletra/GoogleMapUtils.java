/*
 * Turns a place name into coordinates with Android's Geocoder. Results are kept in a static map
 * for the life of the process, so a name whose lookup finishes is not geocoded again.
 */
package com.solletra.solletra;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;

public abstract class GoogleMapUtils {
	@SuppressWarnings("all")
	private static HashMap<String, LatLng> geoLocateCache;

	public static LatLng getLocationFromAddress(Context context, String placeName) {
		// On the first call the map is created and is still empty, so the cache check is skipped.
		if (geoLocateCache == null) geoLocateCache = new HashMap<>();
		else {
			// Return from the cache.
			if (geoLocateCache.containsKey(placeName)) {
				return geoLocateCache.get(placeName);
			}
		}

		Geocoder coder = new Geocoder(context);
		List<Address> address;
		LatLng coordinate = null;

		try {
			address = coder.getFromLocationName(placeName, 5);
			// A null list returns before caching, so that name is tried again on the next call.
			if (address == null) return null;

			// Only the first of up to five matches is used. An empty list throws here and leaves
			// coordinate null, and that null is cached.
			Address location = address.get(0);
			location.getLatitude();
			location.getLongitude();
			coordinate = new LatLng(location.getLatitude(), location.getLongitude());

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cache it for later
		geoLocateCache.put(placeName, coordinate);

		return coordinate;
	}
}
