// Stand-in for the Places SDK (not served, and it is Google's server). Nothing to set up: the
// stand-in search screen asks android.location.Geocoder, so any key is accepted.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
    }
}
