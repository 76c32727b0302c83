/*
 * Plain holder for one take row; DataSource fills its fields when reading, and later database
 * updates do not reach an object already in hand.
 */
package dratebex.app.database.model;

/**
 * One recorded take, as DataSource reads it from the takes table. time is in seconds, duration
 * in milliseconds.
 */
public class Take {
    private long _id;
    /**
     * Zero on a new take until updateRecId stores a value.
     */
    private long recId;
    private long templateId;
    private String filename;
    private String messageHash;
    private long time;
    private long duration;
    /**
     * A deleted take stays in the table: it is left out of getAllTakes but still found by
     * filename.
     */
    private boolean deleted;

    /**
     * The server gives a take its message hash once it has been sent or linked.
     */
    public boolean isSended() {
        // Only the hash decides, so a take with a recId but no hash still counts as unsent.
        return messageHash != null;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public long getRecId() {
        return recId;
    }

    public void setRecId(long recId) {
        this.recId = recId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMessageHash() {
        return messageHash;
    }

    public void setMessageHash(String messageHash) {
        this.messageHash = messageHash;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
