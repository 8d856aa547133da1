/*
 * Plots a day's appointments on a Google map and draws the directions service's route through
 * them. onCreate parses the stops from JSON_DATA before asking for the map, so stops and
 * stopTitles are filled when onMapReady runs. onMapReady adds numbered markers and, for two or
 * more stops, requestRoute asks for directions with the first stop as origin, the last as
 * destination and the rest as waypoints. DataParser turns the answer into lists of point maps, and
 * drawRoutes draws them as polylines on the stored map.
 */
package com.solletra.solletra;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.solletra.solletra.classes.DataParser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shown day's appointments on a map, numbered in their order, and the route through them
 * from the directions service, drawn as polylines.
 */
public class RoutingActivity extends SolletraActivity implements OnMapReadyCallback {
    private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

    /**
     * Filled together in parseStops and kept index-aligned: marker i takes its position from stops
     * and its title from stopTitles.
     */
    private final List<LatLng> stops = new ArrayList<>();
    private final List<String> stopTitles = new ArrayList<>();
    private GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routing);

        MenuHelper.ActionBarHelper.customInflateActionBar(this, getIntent().getStringExtra("f_date_eid"));
        parseStops(getIntent().getStringExtra("JSON_DATA"));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.routing_map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The day's appointments (data.t_appointments) that have a location, in the list's order. */
    private void parseStops(String json_data) {
        // With no data, or no data.t_appointments, no stops are added, and onMapReady then shows
        // the no-locations toast.
        if (json_data == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject(json_data).optJSONObject("data");
            JSONArray t_appointments = data == null ? null : data.optJSONArray("t_appointments");
            if (t_appointments == null) {
                return;
            }
            for (int i = 0; i < t_appointments.length(); i++) {
                // A malformed entry throws and ends the loop; the stops collected before it
                // remain.
                JSONObject appointment = t_appointments.getJSONObject(i);
                LatLng location = getLocation(appointment);
                if (location != null) {
                    stops.add(location);
                    // optString gives an empty string when clientname is absent, so that marker's
                    // title is only its number.
                    stopTitles.add(appointment.optString("clientname"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The appointment's e_lat/e_long; without them, its address geocoded. */
    private LatLng getLocation(JSONObject appointment) {
        double lat = appointment.optDouble("e_lat", 0.0);
        double lng = appointment.optDouble("e_long", 0.0);
        // Missing or unparseable coordinates read as 0.0, so a point at exactly (0, 0) also counts
        // as having no coordinates and falls back to the address.
        if (lat != 0.0 || lng != 0.0) {
            return new LatLng(lat, lng);
        }
        String address = appointment.optString("address");
        // Geocoding runs here, during onCreate, once for each appointment without coordinates. A
        // null result leaves that stop out, which shifts the later stops' numbers.
        return TextUtils.isEmpty(address) ? null : GoogleMapUtils.getLocationFromAddress(this, address);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept for drawRoutes, which runs later from the directions callback.
        this.googleMap = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        // Numbering starts at 1: the third stop's title is "3. " followed by its client name.
        for (int i = 0; i < stops.size(); i++) {
            googleMap.addMarker(new MarkerOptions()
                    .position(stops.get(i))
                    .title((i + 1) + ". " + stopTitles.get(i)));
        }

        if (stops.isEmpty()) {
            Toast.makeText(this, "There are no appointment locations for this day.", Toast.LENGTH_LONG).show();
            return;
        }
        // The camera centres on the first stop and then animates to zoom level 12.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(stops.get(0)));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(12));

        // With a single stop there is no route to ask for, so only its marker is shown.
        if (stops.size() > 1) {
            requestRoute();
        }
    }

    private void requestRoute() {
        // With four stops, for example, the origin is stop 1, the destination is stop 4, and the
        // waypoints are stops 2 and 3, in list order.
        StringBuilder url = new StringBuilder(DIRECTIONS_URL)
                .append("?origin=").append(toParam(stops.get(0)))
                .append("&destination=").append(toParam(stops.get(stops.size() - 1)));
        if (stops.size() > 2) {
            url.append("&waypoints=");
            for (int i = 1; i < stops.size() - 1; i++) {
                // "|" separates the waypoints; written encoded, as a URL can't hold it.
                url.append(i > 1 ? "%7C" : "").append(toParam(stops.get(i)));
            }
        }
        // The key comes from the application object; the request is a plain GET to the directions
        // endpoint.
        url.append("&key=").append(getApp().getMapsAPIKey());

        Ion.with(getApplicationContext())
                .load(url.toString())
                .asString()
                .setCallback((e, result) -> {
                    // Starts empty, so a failed request and a parse error both reach the error
                    // toast below.
                    List<List<HashMap<String, String>>> routes = new ArrayList<>();
                    try {
                        if (result != null) {
                            routes = new DataParser().parse(new JSONObject(result));
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    if (routes.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "There was an error loading the route. Please try again.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    drawRoutes(routes);
                });
    }

    private void drawRoutes(List<List<HashMap<String, String>>> routes) {
        for (List<HashMap<String, String>> path : routes) {
            List<LatLng> points = new ArrayList<>();
            for (HashMap<String, String> point : path) {
                // Each point map must hold parseable lat and lng strings. Each inner list becomes
                // one blue polyline 10 pixels wide.
                points.add(new LatLng(Double.parseDouble(point.get("lat")), Double.parseDouble(point.get("lng"))));
            }
            googleMap.addPolyline(new PolylineOptions()
                    .addAll(points)
                    .width(10)
                    .color(Color.BLUE));
        }
    }

    private static String toParam(LatLng point) {
        // Uses Double's default text, for example "41.5,-87.25", with no rounding.
        return point.latitude + "," + point.longitude;
    }
}
