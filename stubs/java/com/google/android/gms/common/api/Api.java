// Stand-in for Google Play services' Api (com.google.android.gms.common.api): names an API a
// GoogleApiClient is built with; only LocationServices.API is used here.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
