// Stand-in for Firebase Realtime Database: a path in the JSON tree of FirebaseDatabase's file.
// Listeners are answered later on the main looper, as Firebase does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * No check of the name here; Firebase throws DatabaseException for a path holding '.', '#',
     * '$', '[' or ']'.
     */
    public DatabaseReference child(String childPath) {
        return new DatabaseReference(path.isEmpty() ? childPath : path + "/" + childPath);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot;
        DatabaseError error = null;
        try {
            snapshot = new DataSnapshot(readTree());
            for (String name : path.split("/")) {
                if (!name.isEmpty()) snapshot = snapshot.child(name);
            }
        } catch (Exception e) {
            snapshot = null;
            error = new DatabaseError();
        }
        DataSnapshot result = snapshot;
        DatabaseError failure = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure != null) listener.onCancelled(failure);
            else listener.onDataChange(result);
        });
    }

    private static Object readTree() throws Exception {
        String fileName = System.getProperty("firebase.database.file", "");
        File file = new File(fileName);
        if (fileName.isEmpty() || !file.exists()) return null;
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
