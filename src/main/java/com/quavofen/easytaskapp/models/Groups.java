package com.quavofen.easytaskapp.models;

// a group as stored in the database
public class Groups {
    private String name, image;

    // empty constructor, needed by Firebase
    public Groups() {
    }

    public Groups(String name, String image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
