/* Stand-in for Google Sign-In (not served here). The sign-in host (a test, or the start) answers
 * signInIntent with a result intent holding the account as the extras "id" (the user id) and
 * "email"; getSignedInAccountFromIntent reads them, and the account's id token carries both. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String id, String email) {
        this.idToken = id + " " + email;
    }

    /** "id email": the stand-in's token, read by the Firebase Auth stand-in. */
    public String getIdToken() {
        return idToken;
    }
}
