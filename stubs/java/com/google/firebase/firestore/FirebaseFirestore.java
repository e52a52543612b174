/* Stand-in for Firebase Firestore (not served here). */
package com.google.firebase.firestore;

/** Documents live in {@code <dir>/<collection>/<document>.json}; dir is the system property firestore.dir (default stubs/firestore). */
public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(System.getProperty("firestore.dir", "stubs/firestore") + "/" + path);
    }
}
