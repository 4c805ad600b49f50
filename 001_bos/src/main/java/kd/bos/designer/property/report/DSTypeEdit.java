/*
 * Derives the edit entity id for a data source type.
 */
package kd.bos.designer.property.report;

/**
 * 数据源类型：每种数据源在其编辑界面的实体中保存（实体编码为 ide_ds 加类型，如 ide_dsquery）
 */
public class DSTypeEdit {

    private static final String ENTITY_PREFIX = "ide_ds";

    private DSTypeEdit() {
    }

    /**
     * 数据源类型对应的编辑实体编码
     */
    public static String getEntityId(String dsType) {
        // The type is lower-cased, so Query and QUERY both give ide_dsquery; null gives just
        // ide_ds.
        return ENTITY_PREFIX + (dsType == null ? "" : dsType.toLowerCase());
    }
}
