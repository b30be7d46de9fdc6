/* Stand-in for Cloud Storage for Firebase (not served here): a working store of named objects kept as
 * files under one local folder, named by the system property "firebase.storage.dir" (default:
 * mykura-storage under the system temp folder). */
package com.google.firebase.storage;

import java.util.List;

public class ListResult {
    private final List<StorageReference> items;
    private final List<StorageReference> prefixes;

    ListResult(List<StorageReference> items, List<StorageReference> prefixes) {
        this.items = items;
        this.prefixes = prefixes;
    }

    public List<StorageReference> getItems() {
        return items;
    }

    public List<StorageReference> getPrefixes() {
        return prefixes;
    }
}
