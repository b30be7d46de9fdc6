/* Stand-in for Cloud Storage for Firebase (not served here): a working store of named objects kept as
 * files under one local folder, named by the system property "firebase.storage.dir" (default:
 * mykura-storage under the system temp folder). */
package com.google.firebase.storage;

import android.content.ContentResolver;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** A path in the store: a file for an object, a folder for a prefix. */
public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public String getName() {
        return file.getName();
    }

    /**
     * Reads the file at once and returns a task that has already finished, while Firebase
     * downloads in the background and fails with a StorageException rather than an IOException.
     */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        try {
            if (!file.isFile()) throw new FileNotFoundException("Object does not exist: " + file.getName());
            if (file.length() > maxDownloadSizeBytes) throw new IOException("Object is larger than " + maxDownloadSizeBytes + " bytes");
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> putBytes(byte[] bytes) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Uploads a file: Uri (the app hands Uri.fromFile). */
    public Task<Void> putFile(Uri uri) {
        // This stub rejects any Uri that is not a file: Uri, while Firebase also uploads from
        // content: Uris.
        if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return Tasks.forException(new IllegalArgumentException("Not a file uri: " + uri));
        }
        try {
            file.getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> getFile(File destination) {
        try {
            if (!file.isFile()) throw new FileNotFoundException("Object does not exist: " + file.getName());
            destination.getParentFile().mkdirs();
            Files.copy(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        List<StorageReference> prefixes = new ArrayList<>();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                (child.isDirectory() ? prefixes : items).add(new StorageReference(child));
            }
        }
        return Tasks.forResult(new ListResult(items, prefixes));
    }

    public Task<Void> delete() {
        if (!file.isFile() || !file.delete()) {
            // A missing object fails with FileNotFoundException here, while Firebase fails with a
            // StorageException.
            return Tasks.forException(new FileNotFoundException("Object does not exist: " + file.getName()));
        }
        return Tasks.forResult(null);
    }
}
