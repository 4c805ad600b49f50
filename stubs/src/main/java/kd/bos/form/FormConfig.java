// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** A form's display settings. */
public class FormConfig {
    private LocaleString height;
    public LocaleString getHeight() { return height; }
    public void setHeight(LocaleString height) { this.height = height; }
    private String kdEncoding;

    public String getKdEncoding() { return kdEncoding; }
    public void setKdEncoding(String kdEncoding) { this.kdEncoding = kdEncoding; }
}
