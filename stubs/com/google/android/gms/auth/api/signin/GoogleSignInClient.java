/* Stand-in for Google Sign-In (not served here). The sign-in host (a test, or the start) answers
 * signInIntent with a result intent holding the account as the extras "id" (the user id) and
 * "email"; getSignedInAccountFromIntent reads them, and the account's id token carries both. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
