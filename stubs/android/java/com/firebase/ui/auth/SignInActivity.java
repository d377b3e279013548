// Stand-in for FirebaseUI Auth's sign-in screen (a sign-in service, not rebuilt here): shows the
// app's own layout; its Google or Facebook button signs in a local stand-in account
// (FirebaseAuth.signInStandIn) and answers RESULT_OK.
package com.firebase.ui.auth;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

public class SignInActivity extends AppCompatActivity {
    static final String GOOGLE = "google.com";
    static final String FACEBOOK = "facebook.com";
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_PROVIDERS = "providers";
    static final String EXTRA_LAYOUT = "layout";
    static final String EXTRA_GOOGLE_BUTTON = "google_button";
    static final String EXTRA_FACEBOOK_BUTTON = "facebook_button";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(intent.getIntExtra(EXTRA_LAYOUT, 0));
        ArrayList<String> providers = intent.getStringArrayListExtra(EXTRA_PROVIDERS);
        if (providers.contains(GOOGLE)) wire(intent.getIntExtra(EXTRA_GOOGLE_BUTTON, 0), GOOGLE);
        if (providers.contains(FACEBOOK)) wire(intent.getIntExtra(EXTRA_FACEBOOK_BUTTON, 0), FACEBOOK);
    }

    private void wire(int buttonId, String providerId) {
        findViewById(buttonId).setOnClickListener(v -> {
            // A click signs in at once, with no provider flow and no credentials; FirebaseUI runs
            // the provider's own sign-in before it answers.
            FirebaseAuth.getInstance().signInStandIn(providerId);
            setResult(RESULT_OK, new Intent());
            finish();
        });
    }
}
