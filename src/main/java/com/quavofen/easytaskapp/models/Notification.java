/*
 * Carries one notification node as seven strings: fromID, toID, a type with its typeID, the
 * groupID, a note and a status. Nothing here checks the values, so the allowed types and statuses
 * are set by the code that writes and reads them.
 */
package com.quavofen.easytaskapp.models;

// a notification as stored in the database
public class Notification {
    private String fromID, toID, type, typeID, groupID, note, status;

    // empty constructor, needed by Firebase
    public Notification() {
    }

    /**
     * Arguments follow the field order. Because all are strings, swapping fromID and toID would
     * still compile, so callers must match this order exactly.
     */
    public Notification(String fromID, String toID, String type, String typeID, String groupID, String note, String status) {
        this.fromID = fromID;
        this.toID = toID;
        this.type = type;
        this.typeID = typeID;
        this.groupID = groupID;
        this.note = note;
        this.status = status;
    }

    public String getFromID() {
        return fromID;
    }

    public void setFromID(String fromID) {
        this.fromID = fromID;
    }

    public String getToID() {
        return toID;
    }

    public void setToID(String toID) {
        this.toID = toID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeID() {
        return typeID;
    }

    public void setTypeID(String typeID) {
        this.typeID = typeID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
