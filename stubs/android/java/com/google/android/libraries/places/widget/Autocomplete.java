// Stand-in for the Places SDK (not served, and it is Google's server): the intent opens the
// stand-in search screen, AutocompleteActivity, and its answer is read back here.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    private Autocomplete() {
    }

    /** The stand-in always answers with name, address and coordinates, whatever is asked. */
    public static final class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }

    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = intent.hasExtra(AutocompleteActivity.EXTRA_LAT)
                ? new LatLng(intent.getDoubleExtra(AutocompleteActivity.EXTRA_LAT, 0),
                        intent.getDoubleExtra(AutocompleteActivity.EXTRA_LNG, 0))
                : null;
        return new Place(intent.getStringExtra(AutocompleteActivity.EXTRA_NAME),
                intent.getStringExtra(AutocompleteActivity.EXTRA_ADDRESS), latLng);
    }

    /** The stand-in screen never answers RESULT_ERROR, so there is no status to carry. */
    public static Status getStatusFromIntent(Intent intent) {
        return Status.RESULT_INTERNAL_ERROR;
    }
}
