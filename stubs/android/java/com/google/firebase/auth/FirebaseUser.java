// Stand-in for Firebase Auth (a sign-in service, not rebuilt here): the local stand-in account.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

public final class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;
    private final List<UserInfo> providerData;

    FirebaseUser(String uid, String displayName, String email, String providerId) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        // Holds one entry, the sign-in provider; Firebase Auth's list also has a "firebase" entry
        // ahead of it.
        this.providerData = Collections.singletonList(() -> providerId);
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** The stand-in account has no phone number. */
    public String getPhoneNumber() {
        return null;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }
}
