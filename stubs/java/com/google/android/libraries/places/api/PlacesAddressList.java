// The stand-in Places SDK's address list: the places that Places.createClient's client suggests
// and fetches, all in the United States, with their components and coordinates.
package com.google.android.libraries.places.api;

final class PlacesAddressList {
    /** street number, route, city, state, state code, postal code, latitude, longitude */
    static final String[][] ADDRESSES = {
            {"1600", "Pennsylvania Avenue Northwest", "Washington", "District of Columbia", "DC", "20500", "38.8977", "-77.0365"},
            {"600", "Independence Avenue Southwest", "Washington", "District of Columbia", "DC", "20560", "38.8881", "-77.0199"},
            {"350", "5th Avenue", "New York", "New York", "NY", "10118", "40.7484", "-73.9857"},
            {"11", "Wall Street", "New York", "New York", "NY", "10005", "40.7069", "-74.0113"},
            {"233", "South Wacker Drive", "Chicago", "Illinois", "IL", "60606", "41.8789", "-87.6359"},
            {"1060", "West Addison Street", "Chicago", "Illinois", "IL", "60613", "41.9484", "-87.6553"},
            {"400", "Broad Street", "Seattle", "Washington", "WA", "98109", "47.6205", "-122.3493"},
            {"2800", "East Observatory Road", "Los Angeles", "California", "CA", "90027", "34.1184", "-118.3004"},
            {"1000", "Vin Scully Avenue", "Los Angeles", "California", "CA", "90012", "34.0739", "-118.2400"},
            {"1", "Ferry Building", "San Francisco", "California", "CA", "94111", "37.7955", "-122.3937"},
            {"4", "Jersey Street", "Boston", "Massachusetts", "MA", "02215", "42.3467", "-71.0972"},
            {"700", "Clark Avenue", "St. Louis", "Missouri", "MO", "63102", "38.6226", "-90.1928"},
    };

    static final String COUNTRY = "United States";
    static final String COUNTRY_CODE = "us";

    private PlacesAddressList() {
    }
}
