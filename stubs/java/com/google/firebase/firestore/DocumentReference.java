/* Stand-in for Firebase Firestore (not served here). */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DocumentReference {

    private final File file;

    DocumentReference(String path) {
        file = new File(path);
    }

    /** Reads the document once and hands the snapshot, or the error, to the listener on the main thread. */
    public void addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        DocumentSnapshot snapshot = null;
        FirebaseFirestoreException error = null;
        try {
            snapshot = new DocumentSnapshot(file.exists() ? toMap(new JSONObject(new String(Files.readAllBytes(file.toPath())))) : null);
        } catch (IOException | JSONException e) {
            error = new FirebaseFirestoreException(e.toString());
        }
        DocumentSnapshot value = snapshot;
        FirebaseFirestoreException e = error;
        new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(value, e));
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                ArrayList<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++)
                    list.add(((JSONArray) value).get(i));
                value = list;
            }
            map.put(key, value);
        }
        return map;
    }
}
