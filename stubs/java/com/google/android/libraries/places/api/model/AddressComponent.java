// Stand-in for the Places SDK's AddressComponent (com.google.android.libraries.places.api.model):
// one part of an address (its long name) and its types, e.g. "route" or "postal_code".
package com.google.android.libraries.places.api.model;

import java.util.Collections;
import java.util.List;

public final class AddressComponent {
    private final String name;
    private final List<String> types;

    public AddressComponent(String name, List<String> types) {
        this.name = name;
        this.types = Collections.unmodifiableList(types);
    }

    public String getName() {
        return name;
    }

    public List<String> getTypes() {
        return types;
    }
}
