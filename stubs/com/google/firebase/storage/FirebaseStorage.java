/* Stand-in for Cloud Storage for Firebase (not served here): a working store of named objects kept as
 * files under one local folder, named by the system property "firebase.storage.dir" (default:
 * mykura-storage under the system temp folder). */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "mykura-storage").getPath())));
    }
}
