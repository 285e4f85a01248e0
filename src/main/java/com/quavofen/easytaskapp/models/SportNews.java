package com.quavofen.easytaskapp.models;

// a sport news headline read from the news API
public class SportNews {
    private String title, dateTime;

    public SportNews(String title, String dateTime) {
        this.title = title;
        this.dateTime = dateTime;
    }

    public String getTitle() {
        return title;
    }

    public String getDateTime() {
        return dateTime;
    }
}
