package com.quavofen.easytaskapp.notifications;

// FCM's answer to a push request
public class Response {
    public int success;
}
