// Stand-in for the Places SDK's AddressComponents (com.google.android.libraries.places.api.model).
package com.google.android.libraries.places.api.model;

import java.util.Collections;
import java.util.List;

public final class AddressComponents {
    private final List<AddressComponent> components;

    /**
     * This constructor is public, whereas the Places SDK's AddressComponents is abstract and is
     * made with AddressComponents.newInstance.
     */
    public AddressComponents(List<AddressComponent> components) {
        this.components = Collections.unmodifiableList(components);
    }

    public List<AddressComponent> asList() {
        return components;
    }
}
