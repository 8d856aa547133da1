// Stand-in for the Places SDK's TypeFilter (com.google.android.libraries.places.api.model); every
// place the stand-in knows is an address.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
