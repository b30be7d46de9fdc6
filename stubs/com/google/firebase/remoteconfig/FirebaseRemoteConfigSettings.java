/* Stand-in for Firebase Remote Config (not served here): there is no server, so it answers from the
 * defaults XML the app hands it (<entry><key/><value/></entry>), and a fetch brings nothing new. */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
