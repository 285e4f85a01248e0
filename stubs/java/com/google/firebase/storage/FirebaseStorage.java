// Stand-in for Firebase Storage: objects are files under <java.io.tmpdir>/easytask-storage.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    /**
     * Local files, not Firebase Storage's cloud bucket.
     */
    static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "easytask-storage");

    public static FirebaseStorage getInstance() { return INSTANCE; }

    public StorageReference getReference() { return new StorageReference(ROOT); }
}
