// Stand-in for Firebase Auth (a sign-in service, not rebuilt here).
package com.google.firebase.auth;

public interface UserInfo {
    /**
     * Only the provider id is declared; Firebase Auth's UserInfo also gives the uid, name, e-mail,
     * phone number and photo.
     */
    String getProviderId();
}
