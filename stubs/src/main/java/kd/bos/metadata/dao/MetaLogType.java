// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

/** What a metadata log record tells of. */
public enum MetaLogType {
    FormDesign(0), Deploy(1), PageImport(2), AppImport(3), PageDelete(4), PageEnable(5), AppSave(6), AppMenuSave(7),
    BizObjExtSave(8), BizObjExtDeploy(9);

    private final int value;
    MetaLogType(int value) { this.value = value; }
    public int getValue() { return value; }
}
