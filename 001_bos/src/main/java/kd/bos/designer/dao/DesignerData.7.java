package kd.bos.designer.dao;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.mservice.svc.attach.IAttachmentCountField;
import kd.bos.mservice.svc.attach.IAttachmentField;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * Design-time validations for form metadata. Problems are collected through addBuildError, which
 * gets 1 for the table-name notices and 2 for the other rule violations.
 */
public class DesignerData {
    private static final Log log = LogFactory.getLog(DesignerData.class);

    private static String checkNumber;

    /**
     * Walks the items once; each item is dispatched to the first type branch it matches, and
     * cross-item table checks run after the loop.
     */
    private void checkForm(EntityMetadata entityMetadata,
                           EntityMetadata oldEntityMetadata, String modelType) {
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        List<String> emptyEntryTables = new ArrayList<>();
        boolean isNeedCheckTable = isNeedCheckTable(entityMetadata, true, modelType);
        // Keys ignore case, so table names differing only in letter case count as the same table.
        // Each value is the display name of the first item that claimed the table.
        Map<String, String> allTables = new CaseInsensitiveMap();
        Set<String> entryTables = new HashSet<>(10);
        for (EntityItem<?> entity : entityList) {
            if (entity instanceof BillEntity) {
                String number = getEntityNumberById(entity.getId());
                String pkFieldName = ((BillEntity) entity).getPkFieldName();
                String tableName = ((BillEntity) entity).getTableName();
                String key = entity.getKey();
                // Reported only when the key differs from the number stored for this entity id, so
                // an unchanged key is never flagged against itself.
                if (key != null && !key.equals(number) && checkNumber(key)) {
                    addBuildError(2, "Key",
                            ResManager.loadKDString("表单标识已存在。", "DesignerData_4",
                                    "bos-designer-plugin"), entityMetadata);
                }

                if ("BaseFormModel".equals(modelType)) {//基础资料必填项判断
                    BaseEntity baseEntity = ((BaseEntity) entity);
                    if (StringUtils.isEmpty(baseEntity.getNameFieldId())) {
                        addBuildError(1, "NameFieldId",
                                ResManager.loadKDString("基础资料名称字段不能为空。",
                                        "DesignerData_17", "bos-designer-plugin"), entityMetadata);
                    }
                    if (StringUtils.isEmpty(baseEntity.getNumberFieldId())) {
                        addBuildError(2, "numberFieldId",
                                ResManager.loadKDString("基础资料编码字段不能为空。", "DesignerData_18",
                                        "bos-designer-plugin"), entityMetadata);
                    }
                }

                checkRepeatTable(allTables, tableName, entity, entityMetadata);

                checkFormResult(pkFieldName, tableName, key, true,
                        entityMetadata);
            } else if (entity instanceof SubEntryEntity) {
                if (entityMetadata.getEntryById(((SubEntryEntity) entity)
                        .getParentId()) == null) {

                    addBuildError(2,
                            entity.getName() == null ? "" : entity.getName()
                                    .getLocaleValue(),
                            ResManager.loadKDString("子单据体的父单据体不能为空。",
                                    "DesignerData_19", "bos-designer-plugin"),
                            entityMetadata);
                }
                String entrytableName = ((EntryEntity) entity)
                        .getTableName();
                // Blank entry table names are collected so one combined notice lists them all.
                // Non-blank ones feed the cross-form conflict query after the loop.
                if (isNeedCheckTable) {
                    checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
                    if (StringUtils.isBlank(entrytableName)) {
                        emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
                    } else {
                        entryTables.add(entrytableName);
                    }
                }
            } else if (entity instanceof EntryEntity) {
                String entryPkFieldName = ((EntryEntity) entity)
                        .getEntryPkFieldName();
                String entrytableName = ((EntryEntity) entity)
                        .getTableName();
                if (isNeedCheckTable) {
                    checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
                    if (StringUtils.isBlank(entrytableName)) {
                        emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
                    } else {
                        entryTables.add(entrytableName);
                    }
                }
                // Entries are checked with this fixed key and false, unlike the bill, which passes
                // its own key and true.
                String entrykey = "entrykey";
                checkFormResult(entryPkFieldName, entrytableName, entrykey,
                        false, entityMetadata);
            } else if (entity instanceof IAttachmentCountField) {
                if (StringUtils
                        .isBlank(((IAttachmentCountField) entity).getFieldName())) {
                    addBuildError(2, entity.getName().getLocaleValue(),
                            ResManager.loadKDString("附件数的字段名不能为空。",
                                    "DesignerData_20", "bos-designer-plugin"),
                            entityMetadata);
                }
            } else if (entity instanceof IAttachmentField
                    && ("BillFormModel".equals(entityMetadata.getModelType()) || "BaseFormModel".equals(entityMetadata.getModelType()))) {
                String tableName = ((IAttachmentField) entity).getTableName();
                if (StringUtils.isBlank(tableName)) {
                    addBuildError(1, "TableName", String.format(ResManager.loadKDString("请注意：%s表名为空。", "DesignerData_120", "bos-designer-plugin"), entity.getName().getLocaleValue()), entityMetadata);
                }
                checkRepeatTable(allTables, tableName, entity, entityMetadata);
            } else if (entity instanceof DecimalField) {
                // 金额类型属于decimal类型

                checkDecimalDefValueAndScope((DecimalField) entity, entityMetadata);
                checkDecimalScale((DecimalField) entity, entityMetadata, oldEntityMetadata);

            } else if (entity instanceof TextField) {
                // 校验文本字段的“缺省值”长度和最大最小值
                checkTextDefValueLengthAndMaxMin((TextField) entity,
                        entityMetadata);
                checkFieldLenthChange((Field) (TextField) entity, entityMetadata,
                        oldEntityMetadata);
                checkFieldMaxLength((Field) (TextField) entity, entityMetadata);

            } else if (entity instanceof ComboField) {
                checkFieldLenthChange((Field) (ComboField) entity, entityMetadata,
                        oldEntityMetadata);
                checkFieldMaxLength((Field) (ComboField) entity, entityMetadata);
            } else if (entity instanceof DateTimeField) {
                checkDateTimeDefValue((DateTimeField) entity, entityMetadata);
            } else if (entity instanceof BasedataField) {
                checkPermissionDimension((BasedataField) entity, entityMetadata);
                // Assistant fields are reached only through this basedata branch, after the
                // permission check.
                if (entity instanceof AssistantField) {
                    checkAssistantField((AssistantField) entity, entityMetadata);
                }
            } else if (entity instanceof MulBasedataField) {
                boolean isNeedCheckTableName = true;
                MulBasedataField mulBasedataField = (MulBasedataField) entity;
                if (mulBasedataField instanceof IAttachmentField) {
                    // Attachment-type multi-basedata fields on mobile, dynamic or report forms
                    // need no table name.
                    if ("MobileFormModel".equalsIgnoreCase(modelType) || "DynamicFormModel".equalsIgnoreCase(modelType) || "ReportFormModel".equalsIgnoreCase(modelType)) {
                        isNeedCheckTableName = false;
                    }
                }

                // Parameter model names must match exactly, while the report model matches
                // ignoring case; these forms never require the table name.
                if ("ParameterFormModel_application".equals(modelType) || "ParameterFormModel_public".equals(modelType) || "ReportFormModel".equalsIgnoreCase(modelType)) {
                    isNeedCheckTableName = false;
                }

                if (isNeedCheckTableName && StringUtils.isBlank(mulBasedataField.getTableName())) {
                    addBuildError(1, "TableName", String.format(ResManager.loadKDString("请注意：%s表名为空。", "DesignerData_120", "bos-designer-plugin"), mulBasedataField.getName().getLocaleValue()), entityMetadata);
                }

            }
        }

        // 单据体表名为空，提示
        if (!emptyEntryTables.isEmpty()) {
            // No property name is given because the notice covers several entries; their names are
            // joined with "、".
            addBuildError(1, null, String.format(ResManager.loadKDString("请注意：%s表名为空。", "DesignerData_120", "bos-designer-plugin"),
                    String.join("、", emptyEntryTables)), entityMetadata);
        }

        // 检查单据体表名是否与其它单据主表冲突
        if (!entryTables.isEmpty()) {
            // Asks whether any other main entity (fid differs from this form's id) uses one of
            // this form's entry table names as its main table. "top 1" is enough because only
            // existence matters. A failing query is only logged, so the build goes on without this
            // notice.
            try {
                SqlBuilder sqlbuilder = new SqlBuilder();
                sqlbuilder.append(
                        "select top 1 fid from t_meta_mainentityinfo where fid != ?",
                        new SqlParameter[]{
                                new SqlParameter(":fid", java.sql.Types.VARCHAR,
                                        entityMetadata.getId())}).append(" and ");
                sqlbuilder.appendIn("ftablename", entryTables.toArray(new String[entryTables.size()]));
                boolean exist = DB.query(DBRoute.meta, sqlbuilder,
                        (rs) -> {
                            if (rs.next()) {
                                return Boolean.TRUE;
                            }
                            return Boolean.FALSE;
                        });
                if (exist) {
                    addBuildError(1, "TableName", ResManager.loadKDString("请注意存在单据体表名和其它单据主表冲突。", "DesignerData_88", "bos-designer-plugin"), entityMetadata);
                }
            } catch (Exception e) {
                log.error(e);
            }
        }

    }


    /**
     * 不允许有重复的表
     *
     * @param tables                {@link Map} 存放表名及其元数据项名称的map
     * @param currentTable          {@link String} 当前表名
     * @param currentEntity         {@link EntityItem} 当前元数据项
     * @param currentEntityMetadata {@link EntityMetadata} 当前元数据
     */
    private void checkRepeatTable(Map<String, String> tables, String currentTable,
                                  EntityItem<?> currentEntity, EntityMetadata currentEntityMetadata) {
        // Blank names are skipped so they never collide with each other. Blank entry tables are
        // reported together by the caller.
        if (StringUtils.isBlank(currentTable)) {
            return;
        }
        // The first item keeps the table; each later duplicate gets an error naming both items.
        if (tables.containsKey(currentTable)) {
            addBuildError(2, "Table", String.format(ResManager.loadKDString("%1$s和%2$s表名不能相同。",
                    "DesignerData_128", "bos-designer-plugin"), tables.get(currentTable),
                    currentEntity.getName() == null ? "" : currentEntity.getName().getLocaleValue()),
                    currentEntityMetadata);
        } else {
            tables.put(currentTable, currentEntity.getName() == null ? "" : currentEntity.getName().getLocaleValue());
        }
    }

    /**
     * 校验基础资料字段 实体标识 和 权限控制/数据方案/默认权限设置主属性中 的 权限控制的关联 是否相等
     *
     * @param basedataField
     * @param entityMetadata
     */
    private void checkPermissionDimension(BasedataField basedataField,
                                          EntityMetadata entityMetadata) {
        // Org fields are excluded. Only the basedata field whose key equals the permission
        // dimension field is compared, and its base entity id must equal the dimension's entity.
        if (entityMetadata.getRootEntity().getPermissionDimension() != null && !(basedataField instanceof OrgField)) {
            String fieldData = entityMetadata.getRootEntity().getPermissionDimension().getDataDimension();
            String fieldName = entityMetadata.getRootEntity().getPermissionDimension().getDataDimensionField();
            //基础资料字段 实体标识 的值 和 权限控制/数据方案/默认权限设置主属性中 的 权限控制一致
            if (fieldData != null && fieldName != null && basedataField.getBaseEntityId() != null) {
                String fieldNameMain = basedataField.getKey();
                if (StringUtils.equals(fieldNameMain, fieldName)) {
                    String fieldDataMain = basedataField.getBaseEntityId();
                    if (!StringUtils.equals(fieldDataMain, fieldData)) {
                        addBuildError(2, fieldName, String.format(ResManager.loadKDString("%s与权限控制中的权限控制主字段关联不符", "DesignerData_25", "bos-designer-plugin"), fieldName), entityMetadata);
                    }
                }

            }
        }
    }


    /**
     * 字段科学性校验 文本字段，缺省值长度需要在最大至最小值长度之间
     *
     * @param entity         文本字段
     * @param entityMetadata 元数据实体
     */
    private void checkTextDefValueLengthAndMaxMin(TextField entity,
                                                  EntityMetadata entityMetadata) {
        String defVal = entity.getDefValue();
        int minLen = entity.getMinLength();
        int maxLen = entity.getMaxLength();

        // An empty default skips only the length check; the min/max comparison below still runs.
        if (defVal == null || "".equals(defVal)) {
            /** 参数为空，跳过 */
        } else {
            int len = defVal.length();
            // Both bounds are inclusive. With min 2 and max 5, "ab" and "abcde" pass, while "a"
            // fails.
            if (minLen > len || len > maxLen) {
                // 缺省值长度必须大于最小长度小于最大长度
                addBuildError(2, entity.getName().getLocaleValue(),
                        String.format(ResManager.loadKDString("%1$s2$s缺省值长度必须大于最小长度小于最大长度。",
                                "DesignerData_26", "bos-designer-plugin"),
                                entity.getName(), entity.getKey()),
                        entityMetadata);
            }
        }

        if (minLen > maxLen) {
            // 该字段的最小长度大于最大长度
            addBuildError(2, "FieldName",
                    String.format(
                            ResManager.loadKDString("%s字段的“最大长度”小于“最小长度”。",
                                    "DesignerData_121", "bos-designer-plugin"),
                            entity.getName().getLocaleValue()),
                    entityMetadata);
        }
    }

    /**
     * 校验数值类字段，缺省值不能超出精度、数值范围
     *
     * @param decimalfield   数值类字段
     * @param entityMetadata 元数据实体
     **/
    private void checkDecimalDefValueAndScope(DecimalField decimalfield, EntityMetadata entityMetadata) {
        BigDecimal defVal = decimalfield.getDefValue();
        // Returns early with no default value, so the range bounds and their marks are then not
        // checked either.
        if (StringUtils.isBlank(defVal)) {
            return;
        }
        int precision = decimalfield.getPrecision();
        int scale = decimalfield.getScale();
        // Amount fields take precision and scale from their precision type, overriding the field's
        // own settings.
        if (decimalfield instanceof AmountField) {
            precision = ((AmountField) decimalfield).getPrecisionByPrecisionType();
            scale = ((AmountField) decimalfield).getScaleByPrecisionType();
        }
        // Only integer digits are compared (precision minus scale). With precision 10 and scale 2,
        // 8 integer digits are allowed, so 123456789.5 (9 integer digits) fails. Extra fraction
        // digits are not flagged here: 1.23456 passes.
        if (defVal.precision() - defVal.scale() > precision - scale) {
            addBuildError(2, decimalfield.getName().getLocaleValue(),
                    MessageFormat.format(ResManager.loadKDString("“{0}”{1}：缺省值超出精度范围（{2},{3}）。",
                            "DesignerData_82", "bos-designer-plugin"),
                            decimalfield.getName().getLocaleValue(), decimalfield.getKey(), precision, scale), entityMetadata);
            // Stops after a precision error, so range checks never add a second error for the same
            // field.
            return;
        }

        String min = decimalfield.getMinDataScope();
        String max = decimalfield.getMaxDataScope();

        boolean isMinExclude = "(".equals(decimalfield.getMinDataScopeMark());
        boolean isMaxExclude = ")".equals(decimalfield.getMaxDataScopeMark());

        boolean isBlankMin = StringUtils.isBlank(min);
        boolean isBlankMax = StringUtils.isBlank(max);

        if (isBlankMin && isBlankMax) {
            if (decimalfield instanceof IntegerField
                    && defVal.precision() - defVal.scale() > decimalfield.getPrecision() - decimalfield.getScale()) {
                addBuildError(2, decimalfield.getName().getLocaleValue(),
                        String.format(ResManager.loadKDString("%s字段缺省值超出数值范围。", "DesignerData_60", "bos-designer-plugin"),
                                decimalfield.getName().getLocaleValue()),
                        entityMetadata);
            }
            return;
        }

        BigDecimal minVal;
        BigDecimal maxVal;

        // Holds the outcome of the min bound's type-range check. When the min bound is out of
        // range, the max bound is not validated, so at most one range error is reported.
        boolean result = true;
        if (!isBlankMin) {
            // Non-numeric bound text makes the BigDecimal constructor throw NumberFormatException,
            // which is not caught in this method.
            minVal = new BigDecimal(min);
            if (result = validScope(decimalfield, minVal, entityMetadata)) {
                // A min greater than max is reported instead of the default-below-min check, not
                // in addition to it.
                if (!isBlankMax && minVal.compareTo(new BigDecimal(max)) > 0) {
                    addBuildError(2, decimalfield.getName().getLocaleValue(),
                            ResManager.loadKDString("”数值范围“的最小值大于最大值。",
                                    "DesignerData_27", "bos-designer-plugin"),
                            entityMetadata);
                } else if (isMinExclude ? defVal.compareTo(minVal) <= 0
                        : defVal.compareTo(minVal) < 0) {
                    // 该字段的缺省值小于数值范围的最小值
                    addBuildError(2, decimalfield.getName().getLocaleValue(), String.format(ResManager.loadKDString("“%s”的“缺省值”小于“数值范围”的最小值。",
                            "DesignerData_28", "bos-designer-plugin"), decimalfield.getName()), entityMetadata);
                }
            }
        }

        if (!isBlankMax) {
            maxVal = new BigDecimal(max);
            if (result && validScope(decimalfield, maxVal, entityMetadata)) {
                // Only ")" makes the maximum exclusive; with max 100, a default of 100 fails under
                // ")" and passes otherwise.
                if (isMaxExclude ? defVal.compareTo(maxVal) >= 0
                        : defVal.compareTo(maxVal) > 0) {
                    // 该字段的缺省值大于数值范围的最大值
                    addBuildError(2, decimalfield.getName().getLocaleValue(),
                            String.format(ResManager.loadKDString("“%s”的“缺省值”大于“数值范围”的最大值。",
                                    "DesignerData_29", "bos-designer-plugin"), decimalfield.getName()), entityMetadata);
                }
            }
        }
    }

    /**
     * 校验数值范围是否超过精度范围
     *
     * @param decimalfield   数值类字段
     * @param val            校验值
     * @param entityMetadata 元数据实体
     * @return 校验值是否在字段类型的取值范围内
     **/
    private boolean validScope(DecimalField decimalfield, BigDecimal val, EntityMetadata entityMetadata) {
        // Only integer-typed fields have a type range. Bounds are the Java long or int limits,
        // e.g. a bound of 3000000000 on an integer field fails. The "#" format prints these limits
        // without grouping or exponent.
        BigDecimal[] scope = new BigDecimal[2];
        DecimalFormat df = new DecimalFormat("#");
        if (decimalfield instanceof BigIntField) {
            scope[0] = new BigDecimal(Long.MIN_VALUE);
            scope[1] = new BigDecimal(Long.MAX_VALUE);
        } else if (decimalfield instanceof IntegerField) {
            scope[0] = new BigDecimal(Integer.MIN_VALUE);
            scope[1] = new BigDecimal(Integer.MAX_VALUE);
        } else {
            return true;
        }
        boolean valid = scope[0].compareTo(val) <= 0 && scope[1].compareTo(val) >= 0;
        if (!valid) {
            addBuildError(2, decimalfield.getName().getLocaleValue(), String.format(ResManager.loadKDString("%1$s数值范围必须位于[%2$s,%3$s]之间。", "DesignerData_30", "bos-designer-plugin"),
                    new Object[]{decimalfield.getName().getLocaleValue(), df.format(scope[0]), df.format(scope[1])}), entityMetadata);
        }
        return valid;
    }

    /**
     * The check runs only when a default exists and at least one bound is set. The default is
     * evaluated with no model context, and bounds are compared inclusively in milliseconds.
     */
    private void checkDateTimeDefValue(DateTimeField field, EntityMetadata meta) {
        FieldDefValue defValueDesign = field.buildDesignDefValue();
        Date minDate = field.getDesignMinDate();
        Date maxDate = field.getDesignMaxDate();
        if (defValueDesign == null) {
            return;
        }
        if (minDate == null && maxDate == null) {
            return;
        }
        DefaultValueCalculator calculator = new DefaultValueCalculator();
        Date def = (Date) calculator.getValue2(null, null, null, defValueDesign);
        // A default that evaluates to null at design time is not range-checked.
        if (def == null) {
            return;
        }
        Date defDate = (Date) ConvertUtils.convert(def, Date.class);
        boolean left = minDate == null ? true : defDate.getTime() >= minDate.getTime();
        boolean right = maxDate == null ? true : defDate.getTime() <= maxDate.getTime();
        if (!left || !right) {
            addBuildError(2, field.getName().toString(), MessageFormat.format(ResManager.loadKDString("“{0}”字段：字段“缺省值”超出“可选范围”",
                    "DesignerData_74", "bos-designer-plugin"), field.getName().toString()), meta);
        }
    }
}
