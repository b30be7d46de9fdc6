/* Stand-in for Firebase Authentication (not served here): signs in the account whose id token the
 * Google Sign-In stand-in made ("id email"), with no server. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String[] parts = credential.idToken == null ? new String[0] : credential.idToken.split(" ", 2);
        if (parts.length != 2) {
            return Tasks.forException(new IllegalArgumentException("malformed id token"));
        }
        currentUser = new FirebaseUser(parts[0], parts[1]);
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        currentUser = null;
    }
}
