// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Import: the import plug-ins (JSON) and the preset files. */
public class ImportParameter extends OperationParameter {
    private String plugins;
    @SimplePropertyAttribute(name = "Plugins")
    public String getPlugins() { return plugins; }
    public void setPlugins(String v) { this.plugins = v; }
    private java.util.List<ImportPreInsFile> preInsFiles = new java.util.ArrayList<>();
    public java.util.List<ImportPreInsFile> getPreInsFiles() { return preInsFiles; }
    public void setPreInsFiles(java.util.List<ImportPreInsFile> v) { this.preInsFiles = v; }
}
