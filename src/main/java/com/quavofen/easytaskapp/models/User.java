/*
 * Carries one user node: uid, name, about, image and isVerify, all strings. The same class is also
 * the item type for member lists read from group members nodes, where fields absent from a node
 * stay null.
 */
package com.quavofen.easytaskapp.models;

// a user as stored in the database
public class User {
    private String uid, name, about, image, isVerify;

    // empty constructor, needed by Firebase
    public User() {
    }

    public User(String uid, String name, String about, String image, String isVerify) {
        this.uid = uid;
        this.name = name;
        this.about = about;
        this.image = image;
        this.isVerify = isVerify;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * getIsVerify maps to the stored key "isVerify"; the flag is text, not a boolean.
     */
    public String getIsVerify() {
        return isVerify;
    }

    public void setIsVerify(String isVerify) {
        this.isVerify = isVerify;
    }
}
