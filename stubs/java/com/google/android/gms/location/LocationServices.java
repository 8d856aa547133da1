// Stand-in for Google Play services' LocationServices (com.google.android.gms.location): the API a
// GoogleApiClient is built with and the fused location provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
