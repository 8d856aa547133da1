// Stand-in for the Places SDK's Places (com.google.android.libraries.places.api), written from the
// app's calls (the served Places versions have another API). Its client answers from the address
// list the stand-in ships (PlacesAddressList): a prediction for each address in which every word
// of the query starts a word, and the place details of a predicted id. Answers are real
// play-services-tasks Tasks, whose listeners run on the main thread.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Places {
    private static final String ID_PREFIX = "stand-in-place-";

    private static boolean initialized;

    private Places() {
    }

    /**
     * The context and the key are neither checked nor used here; the Places SDK sends the key with
     * its requests to Google's service.
     */
    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** @throws IllegalStateException before initialize */
    public static PlacesClient createClient(Context context) {
        if (!initialized)
            throw new IllegalStateException("Places must be initialized first.");
        return new AddressListClient();
    }

    private static final class AddressListClient implements PlacesClient {
        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            List<AutocompletePrediction> predictions = new ArrayList<>();
            String country = request.getCountry();
            String[] queryWords = words(request.getQuery() == null ? "" : request.getQuery());
            if (queryWords.length > 0 && (country == null || country.equalsIgnoreCase(PlacesAddressList.COUNTRY_CODE))) {
                for (int i = 0; i < PlacesAddressList.ADDRESSES.length; i++) {
                    String[] a = PlacesAddressList.ADDRESSES[i];
                    List<String> addressWords = Arrays.asList(words(String.join(" ", a[0], a[1], a[2], a[3], a[4], a[5])));
                    if (allStartWords(queryWords, addressWords))
                        predictions.add(new AutocompletePrediction(ID_PREFIX + i, a[0] + " " + a[1], a[2] + ", " + a[4] + ", USA"));
                }
            }
            return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            String id = request.getPlaceId();
            int index = -1;
            if (id != null && id.startsWith(ID_PREFIX)) {
                try {
                    index = Integer.parseInt(id.substring(ID_PREFIX.length()));
                } catch (NumberFormatException ignored) {
                }
            }
            if (index < 0 || index >= PlacesAddressList.ADDRESSES.length)
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Place not found: " + id)));

            String[] a = PlacesAddressList.ADDRESSES[index];
            List<Place.Field> fields = request.getPlaceFields();
            LatLng latLng = fields.contains(Place.Field.LAT_LNG)
                    ? new LatLng(Double.parseDouble(a[6]), Double.parseDouble(a[7])) : null;
            AddressComponents components = fields.contains(Place.Field.ADDRESS_COMPONENTS)
                    ? new AddressComponents(Arrays.asList(
                            component(a[0], "street_number"),
                            component(a[1], "route"),
                            component(a[2], "locality"),
                            component(a[3], "administrative_area_level_1"),
                            component(PlacesAddressList.COUNTRY, "country"),
                            component(a[5], "postal_code")))
                    : null;
            return Tasks.forResult(new FetchPlaceResponse(new Place(latLng, components)));
        }

        private static AddressComponent component(String name, String type) {
            return new AddressComponent(name, Collections.singletonList(type));
        }

        private static String[] words(String text) {
            String trimmed = text.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
            return trimmed.isEmpty() ? new String[0] : trimmed.split(" ");
        }

        private static boolean allStartWords(String[] queryWords, List<String> addressWords) {
            for (String q : queryWords) {
                boolean found = false;
                for (String w : addressWords)
                    if (w.startsWith(q)) {
                        found = true;
                        break;
                    }
                if (!found)
                    return false;
            }
            return true;
        }
    }
}
