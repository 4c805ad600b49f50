/*
 * Holds one column of a table for the designer: its physical attributes, plus a display name,
 * comment and base-data marks that DesignerTable.bindEntityMeta may fill in later.
 */
package kd.bos.newdevportal.table;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 数据表的一列
 */
class DesignerColumn {
    private String code;
    private String name;
    private String type;
    private String fullType;
    private LocaleString comment;
    private String defValue;
    private long length;
    private long precision;
    private int scale;
    private boolean notnull;
    /** 列是否是实体字段的列（由 DesignerTable.bindEntityMeta 标记） */
    private boolean base;
    /** 基础资料列引用的实体编码 */
    private String baseNumber;

    /**
     * Field-by-field copy; the LocaleString comment is the same object as in the source, so
     * changing that object's contents affects both columns.
     */
    static DesignerColumn copy(DesignerColumn src) {
        DesignerColumn col = new DesignerColumn();
        col.code = src.code;
        col.name = src.name;
        col.type = src.type;
        col.fullType = src.fullType;
        col.comment = src.comment;
        col.defValue = src.defValue;
        col.length = src.length;
        col.precision = src.precision;
        col.scale = src.scale;
        col.notnull = src.notnull;
        col.base = src.base;
        col.baseNumber = src.baseNumber;
        return col;
    }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getFullType() { return fullType; }
    public void setFullType(String fullType) { this.fullType = fullType; }
    public LocaleString getComment() { return comment; }
    public void setComment(LocaleString comment) { this.comment = comment; }
    public String getDefValue() { return defValue; }
    public void setDefValue(String defValue) { this.defValue = defValue; }
    public long getLength() { return length; }
    public void setLength(long length) { this.length = length; }
    public long getPrecision() { return precision; }
    public void setPrecision(long precision) { this.precision = precision; }
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public boolean isNotnull() { return notnull; }
    public void setNotnull(boolean notnull) { this.notnull = notnull; }
    public boolean isBase() { return base; }
    public void setBase(boolean base) { this.base = base; }
    public String getBaseNumber() { return baseNumber; }
    public void setBaseNumber(String baseNumber) { this.baseNumber = baseNumber; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DesignerColumn)) {
            return false;
        }
        DesignerColumn c = (DesignerColumn) o;
        // Only code, type, length, scale, not-null and default take part, so columns that differ
        // only in name, comment, precision, full type or base marks count as equal.
        return Objects.equals(code, c.code) && Objects.equals(type, c.type) && length == c.length && scale == c.scale
                && notnull == c.notnull && Objects.equals(defValue, c.defValue);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal columns hash alike; a field added to one
        // method must be added to the other.
        return Objects.hash(code, type, length, scale, notnull, defValue);
    }
}
