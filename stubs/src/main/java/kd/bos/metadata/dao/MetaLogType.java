// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

/** The kinds of metadata change log records. */
public enum MetaLogType {
    FormDesign(1), Deploy(2), AppSave(3), AppMenuSave(4), AppImport(5), PageImport(6), PageDelete(7), PageEnable(8),
    BizObjExtSave(9), BizObjExtDeploy(10);
    private final String value;

    MetaLogType(int value) { this.value = String.valueOf(value); }
    public String getValue() { return value; }
    MetaLogType(String value) { this.value = value; }
}
