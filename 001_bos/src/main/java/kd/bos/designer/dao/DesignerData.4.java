package kd.bos.designer.dao;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isv.ISVService;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.MobileListAp;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * 设计器数据的业务处理
 */
@SuppressWarnings({"rawtypes"})
public class DesignerData {
    private static String checkNumber;

    private static boolean ignoreCheckNumber;

    enum MetaType {
        /**
         * The codes 1 to 4 are stored as short and returned by getValue.
         */
        Form(1), List(2), MobForm(3), MobList(4);

        private short nCode;

        MetaType(int _nCode) {
            this.nCode = (short)_nCode;
        }

        public short getValue() {
            return nCode;
        }
    }

    // Rejects renaming or deleting a field that backs a sharding field or a sharding quick index
    // of the bill's main table. Old and new fields are matched first by key and then by id. Only
    // the first violation is reported, because each failing check returns at once.
    private void checkInShardingOrIndicesField(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata,
        String modelType) {
        String mainTableName = "";
        List<Entity<?,?>> entitys =  entityMetadata.getEntitys();
        for(Entity<?,?> entity: entitys) {
            if (entity instanceof BillEntity) {
                mainTableName = entity.getTableName();
                break;
            }
        }
        // 没有单据主表名时无需校验
        if(StringUtils.isEmpty(mainTableName)){
            return;
        }
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(mainTableName);
        if (config != null && config.isEnabled()) {
            // 子表配置向上取到根配置
            while (config instanceof ChildrenTableConfig) {
                // Sharding fields and index names are defined on the root config, so a child-table
                // config is walked up its parent chain until a non-child config is reached.
                config = ((ChildrenTableConfig)config).getParent();
            }
            Set<String> shardingSet = new HashSet(6);
            shardingSet.addAll(Arrays.asList(config.getShardingFields()));
            shardingSet.addAll(config.getOptions().getIndexNameSet());
            Set<String> keySet = new HashSet(shardingSet.size());

            // Protected fields are looked up in the old metadata, because a renamed or removed
            // field can only be found there. Field names become keys here so that later checks can
            // compare them by key.
            List<EntityItem<?>> items =  oldEntityMetadata.getItems();
            items.forEach((item) -> {
                if (item instanceof Field) {
                    String fieldName = ((Field)item).getFieldName();
                    if (shardingSet.contains(fieldName)) {
                        keySet.add(item.getKey());
                    }
                }
            });

            // A protected key that no longer exists in the new metadata means the field was
            // deleted or its key changed. This pass runs first, so every key reaching the second
            // loop resolves in the new metadata.
            Iterator<String> it = keySet.iterator();
            while(it.hasNext()) {
                String key = it.next();
                Field<?> fieldByKey = entityMetadata.getFieldByKey(key);
                if (fieldByKey == null) {
                    this.addBuildError(2, "FieldKey", ResManager
                        .loadKDString("{0}做为分片属性或分片快速索引，标识不能修改和删除。",
                            "DesignerData_56", "bos-designer-plugin", new Object[] {key}),
                        entityMetadata);
                    return;
                }
            }

            Iterator<String> it1 = keySet.iterator();
            while(it1.hasNext()) {
                String key = it1.next();
                Field<?>  oldFieldByKey = oldEntityMetadata.getFieldByKey(key);
                String oldId = oldFieldByKey.getId();
                String fieldName = oldFieldByKey.getFieldName();

                // The field is found again by its stable id. This catches a key change even when
                // another field has taken over the old key.
                EntityItem<?> itemById = entityMetadata.getItemById(oldId);
                String newFieldKey = itemById.getKey();
                if (!key.equals(newFieldKey)) {
                    this.addBuildError(2, "FieldKey", ResManager
                        .loadKDString("{0}做为分片属性或分片快速索引，标识不能修改。",
                            "DesignerData_57", "bos-designer-plugin", new Object[] {key}),
                        entityMetadata);
                    return;
                }
                // The key is unchanged here, but the database column name must also stay the same,
                // or stored shards and indexes no longer match the field.
                Field<?> fieldByKey = entityMetadata.getFieldByKey(newFieldKey);
                if (!fieldName.equals(fieldByKey.getFieldName())) {
                    this.addBuildError(2, "FieldKey", ResManager
                        .loadKDString("{0}做为分片属性或分片快速索引，字段名不能修改。",
                        "DesignerData_58", "bos-designer-plugin", new Object[] {key}), entityMetadata);
                    return;
                }
            }
        }

    }

    /**
     * 表名规则：不允许以_u结尾
     *
     * @param entityMetadata
     */
    private void checkControlStrategyConstraint(EntityMetadata entityMetadata) {
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        for (EntityItem<?> item : entityItems) {
            String tableName = null;
            if (item instanceof Field) {
                if (item instanceof MulBasedataField) {
                    tableName = ((MulBasedataField)item).getTableName();
                }
            } else if (item instanceof Entity) {
                tableName = ((Entity)item).getTableName();
            }

            if (tableName == null) {
                continue;
            }

            // The name is trimmed and compared ignoring case, so a name ending in "_U" or followed
            // by spaces is rejected too. A blank table name passes.
            if (StringUtils.isNotBlank(tableName) && StringUtils.endsWithIgnoreCase(tableName.trim(), "_u")) {
                String msg =
                    ResManager.loadKDString("由于管控策略限制表名 %s 不能以 _u 结尾", "DesignerData_46",
                        "bos-designer-plugin", new Object[0]);
                msg = String.format(msg, tableName);
                this.addBuildError(2, "TableName", msg, entityMetadata);
            }
        }
    }

    /**
     * 日期范围：开始字段和结束字段不能为空
     * @param entityMetadata
     */
    private void checkDateRangeStartEndName(EntityMetadata entityMetadata){
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> entity:entityList){
            if (entity instanceof DateRangeField){
                DateRangeField dateRangeField = (DateRangeField)entity;
                if (StringUtils.isBlank(dateRangeField.getEndDateFieldName()) || StringUtils.isBlank(dateRangeField.getStartDateFieldName())){
                    LocaleString localeString = dateRangeField.getName();
                    // A missing display name is shown as empty text rather than failing the format
                    // call.
                    String name = localeString == null ? "" : localeString.getLocaleValue();
                    this.addBuildError(1, "startDateFieldName",
                            String.format(
                                    ResManager.loadKDString("“日期范围”:“%s”的“开始字段名”和“结束字段名”不能为空。", "DesignerData_90",
                                            "bos-designer-plugin", new Object[0]), name),
                            entityMetadata);
                }
            }
        }

    }

    /**
     * 时间范围：开始字段和结束字段不能为空
     * @param entityMetadata
     */
    private void checkTimeRangeStartEndName(EntityMetadata entityMetadata){
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> entity:entityList){
            if (entity instanceof TimeRangeField){
                TimeRangeField timeRangeField = (TimeRangeField)entity;
                if (StringUtils.isBlank(timeRangeField.getEndDateFieldName()) || StringUtils.isBlank(timeRangeField.getStartDateFieldName())){
                    LocaleString localeString = timeRangeField.getName();
                    String name = localeString == null ? "" : localeString.getLocaleValue();
                    this.addBuildError(1, "startDateFieldName",
                            String.format(
                                    ResManager.loadKDString("“时间范围”:“%s”的“开始字段名”和“结束字段名”不能为空。", "DesignerData_91",
                                            "bos-designer-plugin", new Object[0]), name),
                            entityMetadata);
                }
            }
        }

    }

    /**
     * 标识名校验
     *
     * @param formMeta
     * @param entityMeta
     * @param type 提示信息前缀
     * @param metaType 表单、列表、移动表单或移动列表
     */
    private void checkNumberConstraint(FormMetadata formMeta, EntityMetadata entityMeta, LocaleString type,
        MetaType metaType) {

        // A null form metadata ends the check. The recursive calls rely on this when a bill has no
        // list or mobile metadata.
        if (null == formMeta) {
            return;
        }

        String isv = ISVService.getISVInfo().getId();

        List<ControlAp<?>> controlAps = formMeta.getItems();
        BillFormAp billFormAp = null;
        String msgStartWithIsv = ResManager.loadKDString("控件:%1$s 的标识:%2$s 以[0-9]数字开头可能会造成 oql，algo 取数异常，请留意",
            "DesignerData_47", "bos-designer-plugin", new Object[0]);
        String msgStartWithNum = ResManager.loadKDString("控件:%1$s 标识:%2$s 的标识:%3$s 不能以[0-9]数字开头",
            "DesignerData_42", "bos-designer-plugin", new Object[0]);
        for (ControlAp<?> controlAp : controlAps) {

            // No break here, so if several BillFormAp controls exist, the last one decides which
            // sub-metadata is checked afterwards.
            if (controlAp instanceof BillFormAp) {
                billFormAp = (BillFormAp)controlAp;
            }
            String fieldKey = controlAp.getKey();
            // 表单、单据、列表类控件跳过校验
            if (judgeControlApType(controlAp)) {
                continue;
            }

            if (startWithNumber(fieldKey)) {
                String msg;
                // A key that starts with the ISV id, where that id itself is flagged by
                // startWithNumber, is only a level 1 warning and does not block the build. Any
                // other such key is a level 2 error.
                if (startWithNumber(isv) && StringUtils.startsWithIgnoreCase(fieldKey, isv)) {
                    msg = type.getLocaleValue()
                        + String.format(msgStartWithIsv, controlAp.getName(), controlAp.getKey());
                    this.addBuildError(1, "FieldKey", msg, entityMeta);
                } else {
                    msg = type.getLocaleValue()
                        + String.format(msgStartWithNum, controlAp.getName(), controlAp.getKey(), fieldKey);
                    this.addBuildError(2, "FieldKey", msg, entityMeta);
                }
            }
        }

        // With no entity metadata, only control keys are checked, and the recursion into list and
        // mobile metadata is skipped too.
        if (null == entityMeta) {
            return;
        }

        List<EntityItem<?>> entityItems = entityMeta.getItems();
        for (EntityItem<?> item : entityItems) {

            // All problems of one entity item are gathered into a single message, joined by
            // full-width commas, so each item adds at most one build error.
            StringBuilder msgList = new StringBuilder();

            if (item instanceof Field) {
                // 实体关联字段校验
                String field = ((Field)item).getFieldName();
                if (startWithNumber(field)) {
                    String tpl =
                        ResManager.loadKDString("实体:%1$s 标识:%2$s 的字段名:%3$s 不能以[0-9]数字开头", "DesignerData_43",
                            "bos-designer-plugin", new Object[0]);
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msg = type.getLocaleValue() + String.format(tpl, name, item.getKey(), field);
                    msgList.append(msg).append("，");
                }

                // 日期范围检查
                if (item instanceof DateRangeField && metaType == MetaType.Form) {
                    DateRangeField rangeField = (DateRangeField)item;
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();

                    String msg = null;

                    if (startWithNumber(rangeField.getStartDateFieldKey())) {
                        msg = type.getLocaleValue()
                            + String
                                .format(
                                    ResManager.loadKDString("“日期范围”:“%1$s”的“开始标识”:%2$s不能以[0-9]数字开头",
                                        "DesignerData_48", "bos-metadata", new Object[0]),
                                    name, rangeField.getStartDateFieldKey());
                        msgList.append(msg).append("，");
                    }

                    if (startWithNumber(rangeField.getStartDateFieldName())) {
                        msg = type.getLocaleValue()
                            + String
                                .format(
                                    ResManager.loadKDString("“日期范围”:“%1$s”的“开始字段名”:%2$s不能以[0-9]数字开头",
                                        "DesignerData_49", "bos-metadata", new Object[0]),
                                    name, rangeField.getStartDateFieldName());
                        msgList.append(msg).append("，");
                    }

                    if (startWithNumber(rangeField.getEndDateFieldKey())) {
                        msg = type.getLocaleValue()
                            + String
                                .format(
                                    ResManager.loadKDString("“日期范围”:“%1$s”的“结束标识”:%2$s不能以[0-9]数字开头",
                                        "DesignerData_50", "bos-metadata", new Object[0]),
                                    name, rangeField.getEndDateFieldKey());
                        msgList.append(msg).append("，");
                    }

                    if (startWithNumber(rangeField.getEndDateFieldName())) {
                        msg = type.getLocaleValue()
                            + String
                                .format(
                                    ResManager.loadKDString("“日期范围”:“%1$s”的“结束字段名”:%2$s不能以[0-9]数字开头",
                                        "DesignerData_51", "bos-metadata", new Object[0]),
                                    name, rangeField.getEndDateFieldName());
                        msgList.append(msg).append("，");
                    }

                }

                // 时间范围检查
                if (item instanceof TimeRangeField && metaType == MetaType.Form) {
                    TimeRangeField rangeField = (TimeRangeField)item;
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();

                    String msg = null;

                    if (startWithNumber(rangeField.getStartDateFieldKey())) {
                        msg = type.getLocaleValue()
                            + String.format(
                                ResManager.loadKDString("“时间范围”:“%1$s”的“开始标识”:%2$s不能以[0-9]数字开头",
                                    "DesignerData_52", "bos-metadata", new Object[0]),
                                name, rangeField.getStartDateFieldKey());
                        msgList.append(msg).append("，");
                    }

                    if (startWithNumber(rangeField.getStartDateFieldName())) {
                        msg = type.getLocaleValue()
                            + String.format(
                                ResManager.loadKDString("“时间范围”:“%1$s”的“开始字段名”:%2$s不能以[0-9]数字开头",
                                    "DesignerData_53", "bos-metadata", new Object[0]),
                                name, rangeField.getStartDateFieldName());
                        msgList.append(msg).append("，");
                    }

                    if (startWithNumber(rangeField.getEndDateFieldKey())) {
                        msg = type.getLocaleValue()
                            + String.format(
                                ResManager.loadKDString("“时间范围”:“%1$s”的“结束标识”:%2$s不能以[0-9]数字开头",
                                    "DesignerData_54", "bos-metadata", new Object[0]),
                                name, rangeField.getEndDateFieldKey());
                        msgList.append(msg).append("，");

                    }

                    if (startWithNumber(rangeField.getEndDateFieldName())) {
                        msg = type.getLocaleValue()
                            + String.format(
                                ResManager.loadKDString("“时间范围”:“%1$s”的“结束字段名”:%2$s不能以[0-9]数字开头",
                                    "DesignerData_55", "bos-metadata", new Object[0]),
                                name, rangeField.getEndDateFieldName());
                        msgList.append(msg).append("，");
                    }
                }

                // 多选基础资料 中间表名
                if (item instanceof MulBasedataField) {
                    String tableName = ((MulBasedataField)item).getTableName();
                    if (startWithNumber(tableName)) {
                        String tpl = ResManager.loadKDString("“多选基础资料”:“%1$s”标识:%2$s的表名:%3$s 不能以[0-9]数字开头",
                            "DesignerData_44", "bos-designer-plugin", new Object[0]);
                        LocaleString nameLocale = item.getName();
                        String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                        String msg = type.getLocaleValue() + String.format(tpl, name, item.getKey(), tableName);
                        msgList.append(msg).append("，");
                    }
                }
            }

            if (item instanceof Entity) {
                // 实体表名校验
                String tableName = ((Entity)item).getTableName();
                if (startWithNumber(tableName)) {
                    String tpl = ResManager.loadKDString("实体:%1$s 标识:%2$s 的表名:%3$s 不能以[0-9]数字开头",
                        "DesignerData_45", "bos-designer-plugin", new Object[0]);
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msg = type.getLocaleValue() + String.format(tpl, name, item.getKey(), tableName);
                    msgList.append(msg).append("，");
                }
            }

            if (null == msgList || msgList.length() == 0) {
                continue;
            }
            // The trailing full-width comma becomes a full stop, so the combined message ends as a
            // sentence.
            if (msgList.charAt(msgList.length() - 1) == '，') {
                msgList.setCharAt(msgList.length() - 1, '。');
            }
            addBuildError(2, "FieldKey", msgList.toString(), entityMeta);
        }

        FormMetadata listMeta = null == billFormAp ? null : billFormAp.getListMeta();
        // Recurses into the list, mobile form and mobile list metadata of the last BillFormAp
        // found, each with its own message prefix. When there is no BillFormAp, all three calls
        // receive null and return at once. The entity items are checked again on every pass.
        checkNumberConstraint(listMeta, entityMeta,
            ResManager.getLocaleString("列表", "MetaIsvCheck_1", "bos-designer-plugin"), MetaType.List);
        FormMetadata mobMeta = null == billFormAp ? null : billFormAp.getMobMeta();
        checkNumberConstraint(mobMeta, entityMeta,
            ResManager.getLocaleString("移动表单", "MetaIsvCheck_2", "bos-designer-plugin"), MetaType.MobForm);
        FormMetadata mobListMeta = null == billFormAp ? null : billFormAp.getMobListMeta();
        checkNumberConstraint(mobListMeta, entityMeta,
            ResManager.getLocaleString("移动列表", "MetaIsvCheck_3", "bos-designer-plugin"), MetaType.MobList);
    }

    /**
     * 判断控件类型，满足条件不进行标识校验
     *
     * @param controlAp
     * @return
     */
    private boolean judgeControlApType(ControlAp<?> controlAp) {
        // 当前类型有表单，单据，列表，移动表单，移动列表
        return controlAp instanceof FormAp || controlAp instanceof BillFormAp || controlAp instanceof BillListAp
            || controlAp instanceof MobileFormAp || controlAp instanceof MobileListAp;

    }

    // This reads a static flag, so setting it affects every instance of this class.
    private boolean isCheckNumber() {
        if (!ignoreCheckNumber) {
            return true;
        }
        return false;

    }

    // Returns false only when the error was added. When ignoreCheckNumber is set, any key passes.
    // The error is attached to the form metadata itself, not added as a build error.
    private boolean checkNumber(FormMetadata metadata) {
        String key = metadata.getRootAp().getKey();
        // Lower-casing with a fixed English locale keeps the suffix test independent of the
        // server's default locale. Any case of "_mob" is therefore rejected.
        key = key.toLowerCase(Locale.ENGLISH);
        if (key.endsWith("_mob")) {
            if (isCheckNumber()) {
                ErrorInfo info = new ErrorInfo();
                info.setItemId(metadata.getId());
                info.setPropertyName("Key");
                info.setType("formmeta");
                info.setLevel(2);
                info.setError(
                    ResManager.loadKDString("表单标识不能用'_mob'做为后缀。", "DesignerData_39", "bos-designer-plugin", new Object[0]));
                metadata.addError(info);
                return false;
            }
        }

        return true;
    }
}
