/*
 * Holder for one template row; _id is the local row id, while templateId identifies the template,
 * so storing one with an existing templateId replaces that row.
 */
package dratebex.app.database.model;

/**
 * A message template downloaded from the server; templateId is the server's id.
 */
public class Template {
    private long _id;
    private long templateId;
    private String name;

    public void set_id(long _id) {
        this._id = _id;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
