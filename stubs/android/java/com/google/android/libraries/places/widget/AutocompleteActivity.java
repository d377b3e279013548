// Stand-in for the Places SDK's search screen (not served, and it is Google's server): the
// typed text is looked up with android.location.Geocoder and the first match is the answer
// (RESULT_OK); with no match the screen answers RESULT_CANCELED. Views are made in code.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;

    static final String EXTRA_NAME = "place_name";
    static final String EXTRA_ADDRESS = "place_address";
    static final String EXTRA_LAT = "place_lat";
    static final String EXTRA_LNG = "place_lng";

    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(this);
        query.setHint("Buscar dirección");
        Button search = new Button(this);
        search.setText("Buscar");
        search.setOnClickListener(v -> search(query.getText().toString()));
        layout.addView(query);
        layout.addView(search);
        setContentView(layout);
    }

    /** The geocoder the search asks, for a test to give it answers (Robolectric's ShadowGeocoder). */
    public Geocoder getGeocoder() {
        return geocoder;
    }

    /** Uses the listener form of getFromLocationName (API 33), the one Robolectric's ShadowGeocoder answers. */
    private void search(String text) {
        // Only one match is asked for, and it is taken without being shown; the Places screen
        // lists predictions for the user to pick from.
        geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> found) {
                runOnUiThread(() -> answer(text, found));
            }

            @Override
            public void onError(String errorMessage) {
                // A geocoder error answers RESULT_CANCELED, just as no match does, where the
                // Places screen answers RESULT_ERROR with a status.
                runOnUiThread(() -> answer(text, null));
            }
        });
    }

    private void answer(String text, List<Address> found) {
        if (found == null || found.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Address address = found.get(0);
            Intent data = new Intent();
            data.putExtra(EXTRA_NAME, address.getFeatureName() != null ? address.getFeatureName() : text);
            data.putExtra(EXTRA_ADDRESS, address.getAddressLine(0));
            if (address.hasLatitude() && address.hasLongitude()) {
                data.putExtra(EXTRA_LAT, address.getLatitude());
                data.putExtra(EXTRA_LNG, address.getLongitude());
            }
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
