/*
 * Carries one chat message: the sender's ID, the text, and a date and time. The date and time are
 * kept as plain strings, so formatting and ordering are up to the code that writes and reads them.
 */
package com.quavofen.easytaskapp.models;

// a chat message as stored in the database
public class MessageItem {
    private String fromID, message, date, time;

    // empty constructor, needed by Firebase
    public MessageItem() {
    }

    /**
     * Takes values in field order: sender, text, date, time.
     */
    public MessageItem(String fromID, String message, String date, String time) {
        this.fromID = fromID;
        this.message = message;
        this.date = date;
        this.time = time;
    }

    public String getFromID() {
        return fromID;
    }

    public void setFromID(String fromID) {
        this.fromID = fromID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
