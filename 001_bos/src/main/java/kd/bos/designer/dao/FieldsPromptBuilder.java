/*
 * Builds text and JSON descriptions of a form's fields from form metadata, taken either from the
 * current session's page cache or from a given FormMetadata. The page lookup first reads
 * "cache_all_metadata", a JSON object whose "formmeta" entry is used. Only when that key is absent
 * does it fall back to "oldmetadata", a JSON form map. Either way the map is converted as
 * BillFormModel. getDesc lists each field's name, a localized label and its key, and for basedata
 * fields adds readable paths of their reference properties, resolved against the referenced entity
 * type. getDescWithMustInput marks required fields instead, and getDescWithJson groups fields
 * under the head or their entry. Page-based entry points return "" when no metadata is found.
 */
package kd.bos.designer.dao;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.RefProp;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AbstractBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.SessionManager;
import kd.bos.util.CollectionUtils;

import org.jetbrains.annotations.Nullable;

public class FieldsPromptBuilder {
    private static final Log logger = LogFactory.getLog(FieldsPromptBuilder.class);

    /**
     * 获取单据字段描述，返回字符串；
     * @param pageId 单据页面id
     * @return 单据字段描述
     */
    public static String getDesc(String pageId) {
        FormMetadata formMetadata = getFormMetadata(pageId);
        if (formMetadata == null) {
            return "";
        }
        return getDesc(formMetadata);
    }

    @Nullable
    private static FormMetadata getFormMetadata(String pageId) {
        // Requires a current session; the page cache is read for the given page id.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
        String allData = pageCache.get("cache_all_metadata");
        // 兼容下老表单类型数据
        if (allData == null) {
            // The fallback runs only when the key is absent (null), not when its value is blank.
            // The old format holds the form map directly rather than under a "formmeta" entry.
            allData = pageCache.get("oldmetadata");
            if (allData != null) {
                Map<String, Object> mapFormMeta = SerializationUtils.fromJsonString(allData, Map.class);
                return (FormMetadata) new DesignerData().convertTo(mapFormMeta, "BillFormModel");
            }
        }
        // Blank data, including an empty string, is logged and yields null, which callers turn
        // into "".
        if (StringUtils.isBlank(allData)) {
            logger.error("pageid: {} form metadata not exists.", pageId);
            return null;
        }
        Map<String, Map<String, Object>> map = SerializationUtils.fromJsonString(allData, Map.class);
        Map<String, Object> mapFormMeta = map.get("formmeta");
        return (FormMetadata) new DesignerData().convertTo(mapFormMeta, "BillFormModel");
    }

    public static String getDesc(FormMetadata formMetadata) {
        StringBuilder s = new StringBuilder();
        // Only Field items are described; other entity items are skipped. Each field ends with
        // CRLF.
        for (EntityItem<?> item : formMetadata.getEntityMetadata().getItems()) {
            if (item instanceof Field) {
                s.append(item.getName()).append(":").append(ResManager.loadKDString("标识为", "FieldsPromptBuilder_0", "bos-designer-plugin")).append(item.getKey());

                if (item instanceof AbstractBasedataField) {
                    String refPropInfo = buildRefPropInfo((AbstractBasedataField) item);
                    if (StringUtils.isNotBlank(refPropInfo)) {
                        // Reference info follows a full-width comma and is added only when at
                        // least one path resolves.
                        s.append("，").append(ResManager.loadKDString("有下级属性", "FieldsPromptBuilder_1", "bos-designer-plugin")).append(":").append(refPropInfo);
                    }
                }
                s.append("\r\n");
            }
        }
        return s.toString();
    }

    private static String buildRefPropInfo(AbstractBasedataField basedataField) {
        List<RefProp> refProps = basedataField.getRefProps();
        if (CollectionUtils.isEmpty(refProps)) {
            return "";
        }
        String baseId = basedataField.getBaseEntityId();
        // If the base entity id maps to no entity number, no reference info is produced.
        String number = MetadataDao.getEntityNumberById(baseId);
        if (number == null) {
            return "";
        }
        DynamicObjectType dt =  EntityMetadataCache.getDataEntityType(number);
        StringBuilder s = new StringBuilder();
        for (RefProp refProp : refProps) {
            String name = refProp.getName();
            // A dotted name such as "a.b" splits into the segments "a" and "b", which are resolved
            // one level at a time.
            String[] p = name.split("\\.");
            StringBuilder subPropDesc = fillPropDisplayName(dt, p);
            // Paths that cannot be resolved are skipped silently. Each resolved path ends with a
            // tab, so a trailing tab remains.
            if (subPropDesc == null) {
                continue;
            }
            if (subPropDesc.length() > 0) {
                s.append(subPropDesc).append(":").append(ResManager.loadKDString("标识为", "FieldsPromptBuilder_0", "bos-designer-plugin")).append(name).append("\t");
            }
        }
        return s.toString();
    }

    /**
     * Resolves each segment in turn. The first comes from the entity type's properties, and each
     * later one from the complex type of the previous property. The display names are joined with
     * dots, so "a.b" yields "<display of a>.<display of b>". Returns null if any segment is not
     * found, or if a non-complex property is followed by another segment.
     */
    private static StringBuilder fillPropDisplayName(DynamicObjectType dt, String[] p) {
        StringBuilder subPropDesc = new StringBuilder();
        IDataEntityProperty property = null;
        for (int i = 0; i < p.length; i++) {
            if (property == null) {
                property = (IDataEntityProperty) dt.getProperties().get(p[i]);
            } else {
                if (!(property instanceof IComplexProperty)) {
                    return null;
                }
                property = (IDataEntityProperty) ((IComplexProperty)property).getComplexType().getProperties().get(p[i]);
            }
            if (property == null) {
                return null;
            }
            if (subPropDesc.length() > 0) {
                subPropDesc.append(".");
            }
            subPropDesc.append(property.getDisplayName());
        }
        return subPropDesc;
    }

    /**
     * 获取单据字段描述，并标注必须录入的字段
     * @param pageId 单据页面id
     * @return 单据字段描述
     */
    public static String getDescWithMustInput(String pageId) {
        FormMetadata formMetadata = getFormMetadata(pageId);
        if (formMetadata == null) {
            return "";
        }
        return getDescWithMustInput(formMetadata);
    }

    public static String getDescWithMustInput(FormMetadata formMetadata) {
        StringBuilder s = new StringBuilder();
        for (EntityItem<?> item : formMetadata.getEntityMetadata().getItems()) {
            if (item instanceof Field) {
                s.append(item.getName()).append(":").append(ResManager.loadKDString("标识为", "FieldsPromptBuilder_0", "bos-designer-plugin")).append(item.getKey());
                // Unlike getDesc, the required marker follows an ASCII comma, and reference
                // properties are not listed.
                if (((Field) item).isMustInput()) {
                    s.append(",").append(ResManager.loadKDString("必须录入", "FieldsPromptBuilder_2", "bos-designer-plugin"));
                }
                s.append("\r\n");
            }
        }
        return s.toString();
    }

    /**
     * 获取单据字段json描述
     * @param pageId 单据页面id
     * @return json格式单据字段描述
     */
    public static String getDescWithJson(String pageId) {
        FormMetadata formMetadata = getFormMetadata(pageId);
        if (formMetadata == null) {
            return "";
        }
        // The top level holds the root entity's key and name, the head "fields" list, and one list
        // per entry entity that has fields.
        Map<String, Object> map = new LinkedHashMap<>(16);
        EntityItem rootEntity = (EntityItem) formMetadata.getEntityMetadata().getRootEntity();
        map.put("name", rootEntity.getKey());
        map.put("displayName", rootEntity.getName());

        // Only EntryEntity ids are mapped, so fields whose parent is any other entity go to the
        // head list.
        Map<String, String> entityMap = new HashMap<>(16);
        for (Entity<?, ?> entity : formMetadata.getEntityMetadata().getEntitys()) {
            if (entity instanceof EntryEntity) {
                entityMap.put(entity.getId(), entity.getKey());
            }
        }
        // 头字段
        List<Map<String, Object>> headFieldList = new ArrayList<>(10);
        map.put("fields", headFieldList);
        for (EntityItem<?> item : formMetadata.getEntityMetadata().getItems()) {
            // 排除控件
            if (item instanceof Field) {
                Map<String, Object> field = new HashMap<>(16);
                field.put("name", item.getKey());
                field.put("displayName", item.getName());
                // Basedata fields are "ref", and other fields take a name from their DB type. If
                // getFieldDBType throws, a warning is logged and the type stays "String".
                String fieldType = "String";
                if (item instanceof AbstractBasedataField) {
                    fieldType = "ref";
                } else {
                    try {
                        int type = ((Field) item).getFieldDBType();
                        fieldType = getFieldType(type);
                    } catch (Exception e) {
                        logger.warn("获取字段类型失败", e);
                    }
                }
                field.put("type", fieldType);
                String parentId = item.getParentId();
                if (StringUtils.isNotBlank(parentId) && entityMap.containsKey(parentId)) {
                    String entryKey = entityMap.get(parentId);
                    // An entry's list is stored under the entry's key and created when its first
                    // field arrives, so entries with no fields get no list.
                    List<Map<String, Object>> entryList = (List<Map<String, Object>>) map.get(entryKey);
                    if (entryList == null) {
                        entryList = new ArrayList<>(10);
                    }
                    entryList.add(field);
                    map.put(entryKey, entryList);
                } else {
                    headFieldList.add(field);
                }
            }
        }
        return SerializationUtils.toJsonString(map);
    }

    /**
     * 根据字段类型获取字段type
     * @param type 字段类型
     * @return 字段type
     */
    private static String getFieldType(int type) {
        // Maps java.sql.Types codes to coarse names: BIGINT gives "long", NUMERIC and DECIMAL give
        // "decimal", and TIMESTAMP, TIME and DATE give "DateTime". Anything else, such as INTEGER
        // or VARCHAR, gives "String".
        String fieldType;
        switch (type) {
            case Types.BIGINT:
                fieldType = "long";
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                fieldType = "decimal";
                break;
            case Types.TIMESTAMP:
            case Types.TIME:
            case Types.DATE:
                fieldType = "DateTime";
                break;
            default:
                fieldType = "String";
                break;
        }
        return fieldType;
    }
}
