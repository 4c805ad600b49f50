// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

/** A form's configuration as the client got it. */
public class FormConfig {
    private String kdEncoding;

    public String getKdEncoding() { return kdEncoding; }
    public void setKdEncoding(String kdEncoding) { this.kdEncoding = kdEncoding; }
    private String entityTypeId;
    public String getEntityTypeId() { return entityTypeId; }
    public void setEntityTypeId(String entityTypeId) { this.entityTypeId = entityTypeId; }
}
