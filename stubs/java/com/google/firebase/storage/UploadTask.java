// Stand-in for Firebase Storage's UploadTask: only the snapshot type handed to success listeners.
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {}
}
