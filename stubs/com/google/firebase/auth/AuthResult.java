/* Stand-in for Firebase Authentication (not served here): signs in the account whose id token the
 * Google Sign-In stand-in made ("id email"), with no server. */
package com.google.firebase.auth;

public class AuthResult {
}
