// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** The runtime configuration of a form: its caption and, for a mobile list, the list form that shows it. */
public class FormConfig {
    private LocaleString caption;
    private String listFormId;

    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public String getListFormId() { return listFormId; }
    public void setListFormId(String listFormId) { this.listFormId = listFormId; }
}
