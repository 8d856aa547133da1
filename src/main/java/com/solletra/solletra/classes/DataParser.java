/*
 * Turns a directions-style JSON response into one point list per route. parse walks routes, legs
 * and steps, and passes each step's encoded polyline to decodePoly. Each decoded coordinate is
 * stored as a map with "lat" and "lng" string values. Points from all legs and steps of a route
 * are joined in order into one list.
 */
package com.solletra.solletra.classes;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataParser {

    /** Receives a JSONObject and returns a list of lists containing latitude and longitude */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {

        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        JSONArray jRoutes;
        JSONArray jLegs;
        JSONArray jSteps;

        try {

            jRoutes = jObject.getJSONArray("routes");

            /** Traverse all routes */
            for (int i = 0; i < jRoutes.length(); i++) {
                jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
                // Collects the points of every leg and step of this route, so a route with no legs
                // adds an empty list.
                List path = new ArrayList<HashMap<String, String>>();

                /** Traverse all legs */
                for (int j = 0; j < jLegs.length(); j++) {
                    jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");

                    /** Traverse all steps */
                    for (int k = 0; k < jSteps.length(); k++) {
                        String polyline = (String) ((JSONObject) ((JSONObject) jSteps.get(k)).get("polyline")).get("points");
                        List<LatLng> list = decodePoly(polyline);

                        /** Traverse all points */
                        for (int l = 0; l < list.size(); l++) {
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("lat", Double.toString(list.get(l).latitude));
                            hm.put("lng", Double.toString(list.get(l).longitude));
                            path.add(hm);
                        }
                    }
                }
                routes.add(path);
            }

        } catch (JSONException e) {
            // JSON errors are printed and other exceptions ignored; either way the routes added so
            // far are returned, so a failure partway gives a partial result.
            e.printStackTrace();
        } catch (Exception e) {
        }

        return routes;
    }

    /** The method decodes the polyline */
    private List<LatLng> decodePoly(String encodedString) {
        List<LatLng> points = new ArrayList<LatLng>();
        int index = 0;
        int length = encodedString.length();
        int lat = 0;
        int lng = 0;

        while (index < length) {
            int shift = 0;
            int result = 0;

            /** Decode latitude */
            for (;;) {
                // Each character minus 63 holds 5 data bits plus a 0x20 continuation flag; '_'
                // (95) gives 32 so more chunks follow, '?' (63) gives 0 and ends the value; chunks
                // fill result from the low bits up.
                int b = encodedString.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;

                if (b < 0x20) {
                    break;
                }
            }

            // The low bit carries the sign: result 3 gives ~1 = -2, result 4 gives 2; each value
            // is a delta added to the running total.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;

            /** Decode longitude */
            for (;;) {
                int b = encodedString.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;

                if (b < 0x20) {
                    break;
                }
            }

            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            // Totals are in 1e-5 degree units, so lat 3850000 becomes 38.5.
            LatLng latlng = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
            points.add(latlng);
        }

        return points;
    }
}
