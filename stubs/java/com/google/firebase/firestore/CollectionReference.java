/* Stand-in for Firebase Firestore (not served here). */
package com.google.firebase.firestore;

public class CollectionReference {

    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String name) {
        return new DocumentReference(path + "/" + name + ".json");
    }
}
