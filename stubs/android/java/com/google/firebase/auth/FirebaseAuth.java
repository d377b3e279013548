// Stand-in for Firebase Auth (a sign-in service, not rebuilt here): holds the local stand-in
// account that com.firebase.ui.auth.SignInActivity signs in.
package com.google.firebase.auth;

import java.util.UUID;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static String nextDisplayName;
    private static String nextEmail;

    /**
     * Held only in memory, so a new process starts signed out; Firebase Auth keeps the signed-in
     * user across restarts.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Sets the name and e-mail the next signed-in stand-in account gets (null by default). */
    public static void setStandInAccount(String displayName, String email) {
        nextDisplayName = displayName;
        nextEmail = email;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in a new stand-in account with a generated uid; providerId is e.g. "google.com". */
    public FirebaseUser signInStandIn(String providerId) {
        currentUser = new FirebaseUser(UUID.randomUUID().toString(), nextDisplayName, nextEmail, providerId);
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
