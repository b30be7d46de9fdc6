/* Stand-in for Firebase Authentication (not served here): signs in the account whose id token the
 * Google Sign-In stand-in made ("id email"), with no server. */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}
