/* Stand-in for Google Sign-In (not served here). The sign-in host (a test, or the start) answers
 * signInIntent with a result intent holding the account as the extras "id" (the user id) and
 * "email"; getSignedInAccountFromIntent reads them, and the account's id token carries both. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
