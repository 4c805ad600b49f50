/*
 * Collects one table's columns, indexes and constraints and links the table to an entity. After
 * the lists are filled, bindEntityMeta walks the entity's properties, including nested collection
 * item types, and labels the columns whose table and alias match.
 */
package kd.bos.newdevportal.table;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 一张数据表：列、索引、约束，及其所属实体
 */
class DesignerTable {
    private String id;
    private String code;
    private String name;
    private LocaleString comment;
    /**
     * Set only through bindEntityMeta; with no setter, it stays null until that call.
     */
    private String ownerEntityNum;
    private List<DesignerColumn> cols = new ArrayList<>();
    private List<DesignerIndex> idxs = new ArrayList<>();
    private List<DesignerConstaint> constaints = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public LocaleString getComment() { return comment; }
    public void setComment(LocaleString comment) { this.comment = comment; }
    public String getOwnerEntityNum() { return ownerEntityNum; }
    public List<DesignerColumn> getCols() { return cols; }
    public void setCols(List<DesignerColumn> cols) { this.cols = cols; }
    public List<DesignerIndex> getIdxs() { return idxs; }
    public void setIdxs(List<DesignerIndex> idxs) { this.idxs = idxs; }
    public List<DesignerConstaint> getConstaints() { return constaints; }
    public void setConstaints(List<DesignerConstaint> constaints) { this.constaints = constaints; }

    /**
     * 绑定表所属实体：记下实体编码，并按实体的字段给列取名；基础资料字段的列标记为基础资料列，
     * 说明为「字段名 基础资料实体编码」。快速模式（批量导出）只记下实体编码。
     */
    void bindEntityMeta(String entityNum, boolean fastMode) {
        this.ownerEntityNum = entityNum;
        // The entity number is stored before this check, so fast mode and blank numbers still
        // record it but skip the metadata lookup.
        if (fastMode || StringUtils.isBlank(entityNum)) {
            return;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNum);
        // An entity number with no cached type leaves every column as it was.
        if (mainType == null) {
            return;
        }
        bindType(mainType);
    }

    private void bindType(IDataEntityType type) {
        for (IDataEntityProperty prop : type.getProperties()) {
            // Collection properties carry their own item type, so recursing here checks the fields
            // of nested entries too.
            if (prop instanceof ICollectionProperty) {
                bindType(((ICollectionProperty) prop).getItemType());
                continue;
            }
            // Skips properties without an alias and those whose table, as given by
            // EntityTableUtil.getTableName, is not this table; both names are compared ignoring
            // case.
            if (StringUtils.isBlank(prop.getAlias()) || !StringUtils.equalsIgnoreCase(code, EntityTableUtil.getTableName(prop))) {
                continue;
            }
            for (DesignerColumn col : cols) {
                if (!StringUtils.equalsIgnoreCase(col.getCode(), prop.getAlias())) {
                    continue;
                }
                // Falls back to the property name when no display name is set.
                String caption = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
                col.setName(caption);
                if (prop instanceof IComplexProperty) {
                    col.setBase(true);
                    col.setBaseNumber(((IComplexProperty) prop).getComplexType().getName());
                    // Example: a reference property captioned Owner that points to type ab_owner
                    // gives base = true, baseNumber ab_owner and the comment "Owner ab_owner".
                    col.setComment(new LocaleString(caption + " " + col.getBaseNumber()));
                } else {
                    col.setComment(new LocaleString(caption));
                }
            }
        }
    }
}
