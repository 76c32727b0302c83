/*
 * Plain holder with a getter and setter per column and no logic of its own; a Message read from
 * the database is a snapshot, so later DataSource updates do not change an object already in hand.
 */
package dratebex.app.database.model;

/**
 * One sent message or shared link, as DataSource reads it from the messages table. time is in
 * seconds.
 */
public class Message {
    /**
     * The row id DataSource assigns; the update calls and deleteMessage identify the row by it.
     */
    private long _id;
    private String app;
    /**
     * Null until a name and email are recorded for the message.
     */
    private String name;
    private String email;
    private String messageHash;
    private String filename;
    private String notes;
    private long time;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMessageHash() {
        return messageHash;
    }

    public void setMessageHash(String messageHash) {
        this.messageHash = messageHash;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
