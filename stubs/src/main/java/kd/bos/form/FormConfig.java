// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;
import kd.bos.dataentity.entity.LocaleString;

/** A form's configuration as the client got it. */
public class FormConfig {
    private String kdEncoding;

    public String getKdEncoding() { return kdEncoding; }
    public void setKdEncoding(String kdEncoding) { this.kdEncoding = kdEncoding; }
    private LocaleString caption;
    private String listFormId;
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public String getListFormId() { return listFormId; }
    public void setListFormId(String listFormId) { this.listFormId = listFormId; }

    private LocaleString height;
    public LocaleString getHeight() { return height; }
    public void setHeight(LocaleString height) { this.height = height; }
    private String entityTypeId;
    public String getEntityTypeId() { return entityTypeId; }
    public void setEntityTypeId(String entityTypeId) { this.entityTypeId = entityTypeId; }
    private String f7ListFormId;
    public String getF7ListFormId() { return f7ListFormId; }
    public void setF7ListFormId(String f7ListFormId) { this.f7ListFormId = f7ListFormId; }
    private final java.util.List<kd.bos.entity.plugin.Plugin> plugins = new java.util.ArrayList<>();
    private String appId;
    /** The form's plug-ins (its design row's "plugins": [{className, type, enabled}]). */
    public java.util.List<kd.bos.entity.plugin.Plugin> getPlugins() { return plugins; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
}
