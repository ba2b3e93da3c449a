// Stand-in for Firebase Realtime Database: a read that failed (the tree's file can't be read).
package com.google.firebase.database;

public class DatabaseError {
}
