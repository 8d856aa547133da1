// Stand-in for the directions service (Google Directions API, /maps/api/directions/json) the
// app's RoutingActivity calls; served by the backend stand-in on the same host. The route is
// straight lines from origin through the waypoints to the destination, one leg per pair of
// points, each step's line in the standard encoded-polyline form.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Directions {

    private Directions() {
    }

    /** origin=lat,lng & destination=lat,lng & waypoints=lat,lng|lat,lng (optimize:/via: prefixes ignored). */
    static Map<String, Object> route(Request req) {
        List<double[]> points = new ArrayList<>();
        // Only lat,lng text is read here; the public Directions API also takes addresses, place
        // names and place IDs, which this stub answers with INVALID_REQUEST.
        double[] origin = point(req.get("origin"));
        double[] destination = point(req.get("destination"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (origin == null || destination == null) {
            answer.put("status", "INVALID_REQUEST");
            answer.put("routes", new ArrayList<>());
            answer.put("error_message", "origin and destination must be lat,lng");
            return answer;
        }
        points.add(origin);
        // Waypoints keep their given order even with optimize:true, where the public API may
        // reorder them and report the new order in waypoint_order.
        for (String w : req.get("waypoints").split("\\|")) {
            double[] p = point(w);
            if (p != null) {
                points.add(p);
            }
        }
        points.add(destination);

        List<Object> legs = new ArrayList<>();
        for (int i = 0; i + 1 < points.size(); i++) {
            Map<String, Object> polyline = new LinkedHashMap<>();
            polyline.put("points", encode(List.of(points.get(i), points.get(i + 1))));
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("polyline", polyline);
            List<Object> steps = new ArrayList<>();
            steps.add(step);
            // Each leg carries a single straight step, without the distance, duration or address
            // fields of the public API's legs.
            Map<String, Object> leg = new LinkedHashMap<>();
            leg.put("steps", steps);
            legs.add(leg);
        }
        Map<String, Object> route = new LinkedHashMap<>();
        route.put("legs", legs);
        List<Object> routes = new ArrayList<>();
        routes.add(route);
        answer.put("status", "OK");
        answer.put("routes", routes);
        return answer;
    }

    /** The encoded-polyline algorithm: 1e5 fixed point, deltas, zig-zag, 5-bit chunks + 63. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        long s = v < 0 ? ~(v << 1) : v << 1;
        while (s >= 0x20) {
            out.append((char) ((0x20 | (s & 0x1f)) + 63));
            s >>= 5;
        }
        out.append((char) (s + 63));
    }

    private static double[] point(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        int colon = s.lastIndexOf(':');
        if (colon >= 0) {
            s = s.substring(colon + 1);
        }
        String[] parts = s.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return null;
            }
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
