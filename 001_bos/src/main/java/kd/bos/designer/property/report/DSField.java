/*
 * Bean for a field picked from a report data source, holding its key, data type, localized display
 * name and the id of the data source or entity it belongs to. Setters store values as given,
 * without checks.
 */
package kd.bos.designer.property.report;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 报表数据源中选择的字段：字段标识、数据类型、显示名称和所属数据源（或实体）
 */
public class DSField {

    private String fieldKey;
    private String dataType;
    private LocaleString fieldName;
    private String entityId;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
