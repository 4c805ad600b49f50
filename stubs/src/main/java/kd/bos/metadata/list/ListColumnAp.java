// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

/** A column of a list: the field it shows. */
public class ListColumnAp extends ControlAp<Object> {
    private String listFieldId;

    public String getListFieldId() { return listFieldId; }
    public void setListFieldId(String listFieldId) { this.listFieldId = listFieldId; }
}
