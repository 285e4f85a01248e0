package com.quavofen.easytaskapp.notifications;

// the body of a push request: the data and the token of the device it goes to
public class Sender {
    private Data data;
    private String to;

    public Sender(Data data, String to) {
        this.data = data;
        this.to = to;
    }
}
