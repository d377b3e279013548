// Stand-in for FirebaseUI Auth (a sign-in service, not rebuilt here): the app's own layout for
// the sign-in screen and the ids of its provider buttons.
package com.firebase.ui.auth;

public final class AuthMethodPickerLayout {
    final int mainLayout;
    final int googleButtonId;
    final int facebookButtonId;

    private AuthMethodPickerLayout(Builder builder) {
        mainLayout = builder.mainLayout;
        googleButtonId = builder.googleButtonId;
        facebookButtonId = builder.facebookButtonId;
    }

    public static final class Builder {
        private final int mainLayout;
        private int googleButtonId;
        private int facebookButtonId;

        public Builder(int mainLayout) {
            this.mainLayout = mainLayout;
        }

        public Builder setGoogleButtonId(int id) {
            googleButtonId = id;
            return this;
        }

        public Builder setFacebookButtonId(int id) {
            facebookButtonId = id;
            return this;
        }

        /**
         * This stub builds a layout with no button id set, while FirebaseUI's builder throws
         * IllegalArgumentException then.
         */
        public AuthMethodPickerLayout build() {
            return new AuthMethodPickerLayout(this);
        }
    }
}
