// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Export of an entry: the export plug-ins (JSON) and the entry. */
public class ExportEntryParam extends OperationParameter {
    private String plugins;
    @SimplePropertyAttribute(name = "Plugins")
    public String getPlugins() { return plugins; }
    public void setPlugins(String v) { this.plugins = v; }
    private String entryId;
    @SimplePropertyAttribute(name = "EntryId")
    public String getEntryId() { return entryId; }
    public void setEntryId(Object v) { this.entryId = v == null ? null : v.toString(); }
}
