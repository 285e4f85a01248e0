package com.quavofen.easytaskapp.notifications;

// the FCM token of a user's device, stored in Tokens/{uid}
public class Token {
    private String token;

    // empty constructor, needed by Firebase
    public Token() {
    }

    public Token(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
