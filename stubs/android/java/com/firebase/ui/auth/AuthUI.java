// Stand-in for FirebaseUI Auth (a sign-in service, not rebuilt here): the sign-in intent opens
// SignInActivity, which signs in a local stand-in account; signOut clears it.
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public final class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * The context is ignored and the returned task is already complete. FirebaseUI also signs out
     * of the Google and Facebook providers and completes later; this stub only clears the local
     * account.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static final class IdpConfig {
        final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig(SignInActivity.GOOGLE);
            }
        }

        public static final class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig(SignInActivity.FACEBOOK);
            }
        }
    }

    public static final class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private int theme;
        private AuthMethodPickerLayout layout;

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            providers.clear();
            for (IdpConfig config : configs) providers.add(config.providerId);
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setAuthMethodPickerLayout(AuthMethodPickerLayout layout) {
            this.layout = layout;
            return this;
        }

        /** build() is given no Context, so the app's package comes from the running application. */
        public Intent build() {
            // Throws unless setAuthMethodPickerLayout was called first. FirebaseUI falls back to
            // its own picker screen when no layout is set.
            return new Intent(ActivityThread.currentApplication(), SignInActivity.class)
                    .putExtra(SignInActivity.EXTRA_THEME, theme)
                    .putStringArrayListExtra(SignInActivity.EXTRA_PROVIDERS, providers)
                    .putExtra(SignInActivity.EXTRA_LAYOUT, layout.mainLayout)
                    .putExtra(SignInActivity.EXTRA_GOOGLE_BUTTON, layout.googleButtonId)
                    .putExtra(SignInActivity.EXTRA_FACEBOOK_BUTTON, layout.facebookButtonId);
        }
    }
}
