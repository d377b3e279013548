// Stand-in for FirebaseUI Auth (a sign-in service, not rebuilt here). The app only checks that a
// response can be read; the account itself is FirebaseAuth.getInstance().getCurrentUser().
package com.firebase.ui.auth;

import android.content.Intent;

public final class IdpResponse {
    private IdpResponse() {
    }

    public static IdpResponse fromResultIntent(Intent data) {
        // Any non-null intent gives a response here, even one with no extras, where FirebaseUI
        // gives null unless the intent holds its response.
        return data == null ? null : new IdpResponse();
    }
}
