/*
 * Carries one task as fourteen strings: a to side and a from side, each with an ID and a name,
 * start and finish dates and times, title, description, sla, flagged, group ID and status. Every
 * value, flagged included, is a String. Dates and times are not parsed or checked here, so code
 * using them must compare them as text and keep one format.
 */
package com.quavofen.easytaskapp.models;

// a task as stored in the database
public class TaskEvent {
    /**
     * The getter and setter names define the stored keys: getSla and setSla map to "sla", so
     * renaming them changes which key is read.
     */
    private String toID, toName, fromID, fromName, startDate, finishDate, startTime, finishTime,
            title, description, sla, flagged, groupID, status;

    // empty constructor, needed by Firebase
    public TaskEvent() {
    }

    /**
     * Fourteen positional String arguments in field order. Because they all share one type, a
     * swapped pair such as startDate and finishDate still compiles, so callers must match this
     * order exactly.
     */
    public TaskEvent(String toID, String toName, String fromID, String fromName, String startDate, String finishDate,
                     String startTime, String finishTime, String title, String description, String sla,
                     String flagged, String groupID, String status) {
        this.toID = toID;
        this.toName = toName;
        this.fromID = fromID;
        this.fromName = fromName;
        this.startDate = startDate;
        this.finishDate = finishDate;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.title = title;
        this.description = description;
        this.sla = sla;
        this.flagged = flagged;
        this.groupID = groupID;
        this.status = status;
    }

    public String getToID() {
        return toID;
    }

    public void setToID(String toID) {
        this.toID = toID;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public String getFromID() {
        return fromID;
    }

    public void setFromID(String fromID) {
        this.fromID = fromID;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSla() {
        return sla;
    }

    public void setSla(String sla) {
        this.sla = sla;
    }

    /**
     * flagged is text, not a boolean, so the stored value must match whatever string the writers
     * use.
     */
    public String getFlagged() {
        return flagged;
    }

    public void setFlagged(String flagged) {
        this.flagged = flagged;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
