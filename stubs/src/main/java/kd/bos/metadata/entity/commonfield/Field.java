// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

/** A field of a design: its column, data type and whether it may be empty. */
public class Field<T> extends EntityItem<T> {
    private String fieldName;
    private String bizDataType = "varchar";
    private boolean enableNull = true;
    private String tableGroup;
    /** For a base-data field: the number of the entity it refers to. */
    private String baseEntityNumber;

    @kd.bos.dataentity.entity.SimplePropertyAttribute(name = "FieldName")
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getBizDataType() { return bizDataType; }
    public void setBizDataType(String bizDataType) { this.bizDataType = bizDataType; }
    public boolean isEnableNull() { return enableNull; }
    public void setEnableNull(boolean enableNull) { this.enableNull = enableNull; }
    public String getTableGroup() { return tableGroup; }
    public void setTableGroup(String tableGroup) { this.tableGroup = tableGroup; }
    public String getBaseEntityNumber() { return baseEntityNumber; }
    public void setBaseEntityNumber(String baseEntityNumber) { this.baseEntityNumber = baseEntityNumber; }
    private boolean mustInput;
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

    /** The JDBC type of the field's column (java.sql.Types). */
    public int getFieldDBType() { return java.sql.Types.NVARCHAR; }

    /** The table of the field's column in the entity: the entity's table, or its group table (table_group). */
    public String getTableName(kd.bos.metadata.entity.Entity<?, ?> entity) {
        String table = entity.getTableName();
        return table == null || getTableGroup() == null || getTableGroup().isEmpty() ? table : table + "_" + getTableGroup();
    }
    private boolean encrypt;
    private Field<?> controlField;
    public boolean isEncrypt() { return encrypt; }
    public void setEncrypt(boolean encrypt) { this.encrypt = encrypt; }
    public Field<?> getControlField() { return controlField; }
    private int fieldDBType = java.sql.Types.VARCHAR;
    public void setFieldDBType(int fieldDBType) { this.fieldDBType = fieldDBType; }
}
