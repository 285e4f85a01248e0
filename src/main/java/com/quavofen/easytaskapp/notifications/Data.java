package com.quavofen.easytaskapp.notifications;

// the data fields of a push notification (field names are the JSON keys)
public class Data {
    private String user, body, title, sented;
    private int icon;
    private String groupID, type;

    public Data(String user, String body, String title, String sented, int icon, String groupID, String type) {
        this.user = user;
        this.body = body;
        this.title = title;
        this.sented = sented;
        this.icon = icon;
        this.groupID = groupID;
        this.type = type;
    }
}
