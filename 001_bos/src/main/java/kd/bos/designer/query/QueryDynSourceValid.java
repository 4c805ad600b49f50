/*
 * Validates a query dynamic-source design held in an IDataModel and collects localized error
 * messages rather than throwing. pageInfoChecker runs the alias, bracket, field, plugin, number
 * and relation checks in turn and joins their lists; each check reads entry collections by key and
 * returns an empty list when it finds nothing. The duplicate checks work by putting values into a
 * HashMap and seeing whether its size grew. numberChecker queries the metadata database, and
 * relationChecker reads join conditions from the page cache as JSON. Its per-row checks resolve
 * aliases to entity numbers, look up field properties in the entity metadata cache and match
 * literal values against the ValidateType patterns. The class keeps no state between calls.
 */
package kd.bos.designer.query;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;

/**
 * 动态实体校验规则
 */
public class QueryDynSourceValid {

    /**
     * Used with String.matches, so the whole number must consist of ASCII letters, digits and
     * underscores; the star also lets an empty number pass.
     */
    private static final String NUMBER_REGEX = "[a-zA-Z0-9_]*";
    /**
     * Resource group passed as the third argument of every ResManager.loadKDString call in this
     * class.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * 各步骤的校验信息返回
     * 
     * @param dataModel 数据模型
     * @param pageCache 页面缓存
     * @return 校验信息列表
     */
    public static List<String> pageInfoChecker(IDataModel dataModel, IPageCache pageCache) {
        // Every check runs even when an earlier one has failed, so a form with both a duplicate
        // alias and a bad number returns both messages, alias ones first.
        List<String> result = new ArrayList<>();
        /* 动态实体校验 */
        List<String> aliasRes = QueryDynSourceValid.entityAliasChecker(dataModel);
        List<String> bracketsRes = QueryDynSourceValid.checkAllEntityBrackets(dataModel);
        List<String> fieldsRes = QueryDynSourceValid.checkEntityFields(dataModel);
        List<String> pluginRes = QueryDynSourceValid.pluginChecker(dataModel);
        // The model is passed along as well so that numberChecker can read the current id and keep
        // the record from clashing with itself in the database.
        List<String> numberRes = QueryDynSourceValid.numberChecker((String) dataModel.getValue("number"), dataModel);
        List<String> relationRes = QueryDynSourceValid.relationChecker(dataModel, pageCache);
        result.addAll(aliasRes);
        result.addAll(bracketsRes);
        result.addAll(fieldsRes);
        result.addAll(pluginRes);
        result.addAll(numberRes);
        result.addAll(relationRes);

        return result;
    }

    /**
     * 校验实体分录的所有括号。
     * 
     * @return 括号校验结果
     */
    public static List<String> checkAllEntityBrackets(final IDataModel dataModel) {
        // Each entry is scanned on its own, so an open bracket in one entry cannot be closed by a
        // bracket in the other; each scan adds at most one message.
        List<String> bracketsRes = new ArrayList<>();
        bracketsRes.addAll(
            bracketsChecker(dataModel, "queryrelaconditionentry",
                ResManager.loadKDString("实体关联条件分录", "QueryDynSourceValid_0", BOS_DESIGNER_PLUGIN),
                "relaleftparenthesis", "relarightparenthesis"));
        bracketsRes.addAll(
            bracketsChecker(dataModel, "queryconditionentry",
                ResManager.loadKDString("关联条件实体分录", "QueryDynSourceValid_1", BOS_DESIGNER_PLUGIN),
                "conditionleftparenthesis", "conditionrightparenthesis"));
        return bracketsRes;
    }

    /**
     * 校验实体分录条件字段
     * 
     * @return 条件字段检查结果
     */
    public static List<String> checkEntityFields(final IDataModel dataModel) {
        // The composite checks treat a row's parent field, condition type and child field as one
        // key, so rows clash only when all three agree; sort and select entries are compared on
        // their alias alone.
        List<String> fieldRes = new ArrayList<>();
        /* 实体关联条件分录联合校验 */
        fieldRes.addAll(QueryDynSourceValid.combinationFieldChecker(dataModel, "queryrelaconditionentry",
            ResManager.loadKDString("实体关联条件分录", "QueryDynSourceValid_0", BOS_DESIGNER_PLUGIN), "relaparententityprop",
            "relaconditiontype", "relachildentityprop"));
        /* 关联条件实体分录联合校验 */
        fieldRes.addAll(QueryDynSourceValid.combinationFieldChecker(dataModel, "queryconditionentry",
            ResManager.loadKDString("关联条件实体分录", "QueryDynSourceValid_1", BOS_DESIGNER_PLUGIN), "conditionfield",
            "conditiontype", "conditionvalue"));
        /* 排序字段分录单独校验 */
        fieldRes.addAll(QueryDynSourceValid.singleFieldChecker(dataModel, "querysortfieldentry",
            ResManager.loadKDString("排序字段分录", "QueryDynSourceValid_2", BOS_DESIGNER_PLUGIN), "sortfieldalias"));
        /* 查询字段选择分录单独校验 */
        fieldRes.addAll(QueryDynSourceValid.singleFieldChecker(dataModel, "queryselectfieldsentry",
            ResManager.loadKDString("查询字段选择分录", "QueryDynSourceValid_3", BOS_DESIGNER_PLUGIN),
            "selectfieldalias"));
        return fieldRes;
    }

    /**
     * 实体及别名不重复校验
     * 
     * @return 表单检查结果
     */
    public static List<String> entityAliasChecker(final IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        // Keys are aliases. The main entity alias is added first, so a listed entity that reuses
        // it is reported as a duplicate.
        Map<String, String> aliasMap = new HashMap<>();
        /* 添加主实体别名 */
        String mainEntityAlias = (String) dataModel.getValue("mainentityalias");
        aliasMap.put(mainEntityAlias, mainEntityAlias);
        final DynamicObjectCollection dynColl = (DynamicObjectCollection) dataModel.getEntryEntity("queryentityentry");
        String entityAlias;
        for (DynamicObject dyc : dynColl) {
            entityAlias = dyc.getString("entityalias");
            /* 有一项别名为空则中断校验 */
            if (StringUtils.isEmpty(entityAlias)) {
                // Rows after the first blank alias are neither checked nor added to the map.
                break;
            }
            int countBefore = aliasMap.size();
            /* 添加当前别名 */
            aliasMap.put(entityAlias, entityAlias);
            int countAfter = aliasMap.size();
            // Each further occurrence yields its own message; three rows all named b give two
            // messages.
            if (countAfter == countBefore) {
                res.add(String.format(ResManager.loadKDString("%s 别名重复", "QueryDynSourceValid_4", BOS_DESIGNER_PLUGIN),
                    entityAlias));
            }
        }
        /* 校验编辑实体的别名 */
        String editAlias = (String) dataModel.getValue("editentityaliasname");
        int countBefore = aliasMap.size();
        /* 添加编辑实体别名 */
        aliasMap.put(editAlias, editAlias);
        int countAfter = aliasMap.size();
        // 如果编辑实体的别名不是实体的别名，则报错
        if (countAfter != countBefore) {
            res.add(ResManager.loadKDString("编辑实体的别名必须是存在实体的别名", "QueryDynSourceValid_5", BOS_DESIGNER_PLUGIN));
        }
        return res;
    }

    /**
     * 括号检测方法
     * 
     * @param dataModel 数据模型
     * @param entityNumber 实体编号
     * @param entityName 实体名称
     * @param left 左括号属性名称
     * @param right 右括号属性名称
     * @return 括号检测结果
     */
    public static List<String> bracketsChecker(final IDataModel dataModel, final String entityNumber,
        final String entityName, final String left, final String right) {
        List<String> res = new ArrayList<>();
        // 用于拼接实体的左右括号值
        StringBuilder brackets = new StringBuilder();
        // Only '(' is pushed, so the stack depth is the number of brackets still open.
        Stack<Character> stack = new Stack<>();
        // 将所有括号拼接起来。
        DynamicObjectCollection dynColl = (DynamicObjectCollection) dataModel.getEntryEntity(entityNumber);
        // For each row the left column is appended before the right one, and rows keep entry
        // order. Example: rows ("((", "") and ("", "))") give "(())", which balances.
        for (DynamicObject dyc : dynColl) {
            // 如果值不为null
            if (dyc.getString(left) != null) {
                brackets.append(dyc.getString(left));
            }
            if (dyc.getString(right) != null) {
                brackets.append(dyc.getString(right));
            }
        }
        // 校验括号
        for (int i = 0; i < brackets.length(); i++) {
            char bracket = brackets.charAt(i);
            // Characters other than the two round brackets are ignored.
            if (bracket == '(') {
                stack.push(bracket);
            } else if (bracket == ')') {
                // 右括号没有对应的左括号时，判定为不匹配
                if (stack.isEmpty()) {
                    res.add(String.format(ResManager.loadKDString("%s 括号不匹配", "QueryDynSourceValid_6", BOS_DESIGNER_PLUGIN),
                        entityName));
                    // Stopping at the first unmatched ')' keeps this to a single message.
                    break;
                }
                stack.pop();
            }
        }
        // An unclosed '(' is reported only when no unmatched ')' was already found; "(()" ends
        // with depth 1 and is reported here.
        if (res.size() == 0 && !stack.isEmpty()) {
            res.add(String.format(ResManager.loadKDString("%s 括号不匹配", "QueryDynSourceValid_6", BOS_DESIGNER_PLUGIN),
                entityName));
        }
        return res;
    }

    /**
     * 属于合并字段查重的情况如下：实体关联条件分录，关联条件实体分录
     *
     * @param dataModel 数据模型
     * @param entityNumber 实体编号
     * @param entityName 实体名称
     * @param fields 合并字段集合
     * @return 合并字段重复判定结果
     */
    public static List<String> combinationFieldChecker(final IDataModel dataModel, final String entityNumber,
        final String entityName, final String... fields) {
        List<String> res = new ArrayList<>();
        Map<String, String> fieldMap = new HashMap<>();
        final DynamicObjectCollection dynColl = (DynamicObjectCollection) dataModel.getEntryEntity(entityNumber);
        for (DynamicObject dyc : dynColl) {
            /* 用于快速拼接 */
            StringBuilder val = new StringBuilder();
            // Values are joined in the order of the fields argument without a separator, skipping
            // null values and values that are a single space. A row with field id, type = and
            // value 100 becomes the key id=100.
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                if (dyc.getString(field) != null && !" ".equals(dyc.getString(field))) {
                    val.append(dyc.getString(field));
                }
            }
            // A row whose fields are all null or a single space gives an empty key and is left out
            // of the comparison.
            if (StringUtils.isEmpty(val.toString())) {
                continue;
            }
            int countBefore = fieldMap.size();
            /* 添加当前次数的联合字段 */
            fieldMap.put(val.toString(), val.toString());
            int countAfter = fieldMap.size();
            // Unlike singleFieldChecker, the loop keeps going after a repeat, so each repeated row
            // adds one message.
            if (countAfter == countBefore) {
                // 输出重复条件的分录名称
                res.add(String.format(ResManager.loadKDString("%s有重复条件。", "QueryDynSourceValid_7",
                    BOS_DESIGNER_PLUGIN, new Object[] {}), entityName));
            }
        }
        return res;
    }

    /**
     * 属于单字段查重的情况如下：排序字段分录，查询字段选择分录。 (不属于合并字段查重)
     * 
     * @param dataModel 数据模型
     * @param entityNumber 实体编号
     * @param entityName 实体名称
     * @param field 校验字段
     * @return 单字段重复判定结果
     */
    public static List<String> singleFieldChecker(final IDataModel dataModel, final String entityNumber,
        final String entityName, final String field) {
        List<String> res = new ArrayList<>();
        Map<String, String> fieldMap = new HashMap<>();
        final DynamicObjectCollection dynColl = (DynamicObjectCollection) dataModel.getEntryEntity(entityNumber);
        /* 校验字段重复 */
        for (DynamicObject dyc : dynColl) {
            String val = dyc.getString(field);
            // Blank values are skipped so that several unfilled rows do not count as duplicates.
            if (StringUtils.isEmpty(val)) {
                continue;
            }
            int countBefore = fieldMap.size();
            /* 添加当前次数的单个字段 */
            fieldMap.put(val, val);
            int countAfter = fieldMap.size();
            if (countAfter == countBefore) {
                // 输出重复字段的分录名称
                res.add(String.format(ResManager.loadKDString("%s有重复字段/别名", "QueryDynSourceValid_8",
                    BOS_DESIGNER_PLUGIN, new Object[] {}), entityName));
                // The first repeat ends the scan, so at most one message is returned.
                break;
            }
        }
        return res;
    }

    /**
     * 校验分录插件名称
     * 
     * @param dataModel 数据模型
     * @return 插件检测结果
     */
    public static List<String> pluginChecker(final IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        final DynamicObjectCollection dynColl = (DynamicObjectCollection) dataModel.getEntryEntity("querypluginentry");
        String plugin;
        boolean enable;
        for (DynamicObject dyc : dynColl) {
            plugin = dyc.getString("pluginname");
            enable = dyc.getBoolean("pluginstatus");
            /* 只要有一个启用的插件名称为空则报错 */
            if (enable && StringUtils.isEmpty(plugin)) {
                res.add(ResManager.loadKDString("启用的插件名称不可为空", "QueryDynSourceValid_9", BOS_DESIGNER_PLUGIN));
                break;
            }
        }
        return res;
    }

    /**
     * 检测编号重复
     * 
     * @param number 表单编号
     * @param dataModel 数据模型
     * @return 表单编号查重情况
     */
    public static List<String> numberChecker(final String number, final IDataModel dataModel) {
        List<String> res = new ArrayList<>();
        // Any other design record with the same FNUMBER counts as a duplicate; excluding the
        // form's own FID lets a record that is already saved keep its number.
        String sql = String.format("select 1 from %s where FNUMBER = ? AND FID != ?", "T_META_ENTITYDESIGN");
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FNUMBER", java.sql.Types.VARCHAR, number);
        params[1] = new SqlParameter(":FID", java.sql.Types.VARCHAR, dataModel.getValue("id"));
        // Returns true when the query yields a row whose first column is positive, which the
        // constant 1 always is; no row gives false.
        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
                return false;
            }
        };
        boolean numberRes = DB.query(DBRoute.meta, sql, params, action);
        if (numberRes) {
            res.add(ResManager.loadKDString("编码重复", "QueryDynSourceValid_10", BOS_DESIGNER_PLUGIN));
        } else {
            // The format is checked only when the number is unique, so a number that is both
            // duplicated and malformed reports only the duplicate.
            if (!number.matches(NUMBER_REGEX)) {
                res.add(ResManager.loadKDString("编码格式不正确，只能包含字母数字和下划线", "QueryDynSourceValid_11", BOS_DESIGNER_PLUGIN));
            }
        }
        return res;
    }

    /**
     * 
     * 实体关联条件校验
     * 
     * @param dataModel 数据模型
     * @param pageCache 页面缓存
     * @return 关联条件检测结果
     */
    public static List<String> relationChecker(IDataModel dataModel, IPageCache pageCache) {
        List<String> res = new ArrayList<>();
        // 首先获取到所有的实体关联，然后获取缓存数据
        DynamicObjectCollection dynColl = dataModel.getEntryEntity("queryrelationenrtry");
        for (DynamicObject dyc : dynColl) {
            String parentAlias = dyc.getString("parententityalias");
            String childAlias = dyc.getString("childentityalias");
            // The cache value is a JSON object keyed by parentAlias:childAlias, each holding a
            // list of maps with parentField, childField and conditionField.
            String pageCacheData = pageCache.get("QueryDynSourcePlugInCache");
            if (pageCacheData != null) {
                // The cache is read and parsed again for every relation row.
                HashMap<String, List> queryDataMap = (HashMap<String, List>)SerializationUtils.fromJsonString(pageCacheData, Map.class);
                // 获取到所有的关联条件
                List<LinkedHashMap<String, String>> conditionList = queryDataMap.get(parentAlias + ":" + childAlias);
                // A missing or empty list for this alias pair gets the same message as an empty
                // cache.
                if (conditionList != null && conditionList.size() > 0) {
                    // 对所有的关联条件进行校验
                    int size = conditionList.size();
                    for (int i = 0; i < size; i++) {
                        LinkedHashMap<String, String> joinCondMap = conditionList.get(i);
                        String parentField = joinCondMap.get("parentField");
                        String childField = joinCondMap.get("childField");
                        String[] parentPropNames = StringUtils.split(parentField, true, ".".toCharArray());
                        String[] childPropNames = StringUtils.split(childField, true, ".".toCharArray());
                        // A path such as a.b.c.d splits into four names and is rejected. The row
                        // still goes on to the type check, so it can produce a second message.
                        if (parentPropNames.length > 3 || childPropNames.length > 3) {
                            res.add(String.format(ResManager.loadKDString("实体关联条件第%s行：关联属性层级超过3层，不允许关联", "QueryDynSourceValid_16", BOS_DESIGNER_PLUGIN),
                                i + 1));
                        }
                        if (!checkFieldProp(parentField, parentAlias, childField, childAlias, dataModel, i, res,
                            joinCondMap.get("conditionField"))) {
                            // Index 0 is the join-key row and must use id-like or basedata fields
                            // on both sides. Later rows compare types or a literal value, so their
                            // failure message differs. Messages number rows from 1.
                            if (i == 0) {
                                res.add(ResManager.loadKDString("实体关联条件第1行：关联属性只支持id或者基础资料类型字段",
                                    "QueryDynSourceValid_13", BOS_DESIGNER_PLUGIN));
                            } else {
                                res.add(String.format(ResManager.loadKDString("实体关联条件第%s行：关联属性类型与值不匹配",
                                    "QueryDynSourceValid_14", BOS_DESIGNER_PLUGIN),
                                    (i + 1)));
                            }
                        }
                    }
                } else {
                    res.add(String.format(ResManager.loadKDString("%1$s%2$s%3$s 未设置关联条件", "QueryDynSourceValid_12",
                        BOS_DESIGNER_PLUGIN), parentAlias, ":", childAlias));
                }
            } else {
                res.add(String.format(ResManager.loadKDString("%1$s%2$s%3$s 未设置关联条件", "QueryDynSourceValid_12",
                    BOS_DESIGNER_PLUGIN), parentAlias, ":", childAlias));
            }
        }
        return res;
    }

    /**
     * 
     * 字段属性校验
     * 
     * @param parentField 父实体字段
     * @param parentAlias 父实体别名
     * @param childField 子实体字段
     * @param childAlias 子实体别名
     * @param dataModel 数据模型
     * @param line 关联条件行号（从0开始）
     * @param message 消息集合
     * @param conditionField 比较条件
     * @return 字段类型检测结果
     */
    private static boolean checkFieldProp(String parentField, String parentAlias, String childField, String childAlias,
        IDataModel dataModel, int line, List<String> message, String conditionField) {
        // 父实体字段的第一段若是子实体编号，则改用子实体别名获取字段属性
        String childentityNumber = getEntityNumberByAlias(childAlias, dataModel);
        // When parentField starts with the child entity's number, the parent property is looked up
        // in the child entity instead of under the parent alias.
        Optional<String> first = Arrays.stream(parentField.split("\\.")).findFirst();
        if (first.isPresent() && first.get().equals(childentityNumber)) {
            parentAlias = childAlias;
        }
        IDataEntityProperty parentProp = getFieldProp(parentField, parentAlias, dataModel);
        IDataEntityProperty childProp = getFieldProp(childField, childAlias, dataModel);
        // Row 0 passes only when both sides resolve to basedata, long, bigint, text or varchar
        // properties; a field that does not resolve fails, because enableFieldProp rejects null.
        if (line == 0 && enableFieldProp(parentProp) && enableFieldProp(childProp)) {
            return true;
        } else if (line > 0) {
            // Two resolved properties must have the same Java property type, so a Long field
            // cannot join a String field.
            if (Objects.nonNull(parentProp) && Objects.nonNull(childProp)
                && parentProp.getPropertyType().equals(childProp.getPropertyType())) {
                return true;
            } else if (Objects.nonNull(parentProp) && Objects.isNull(childProp)) {
                // 子实体字段填写的可以是值，也可以是字符串（非第一行时）
                // 如果字段当前类型不为字符串，则不能使用包含/不包含条件
                if ((conditionField.equals("like") || conditionField.equals("not like"))
                    && (!parentProp.getPropertyType().equals(String.class) && !parentProp.getPropertyType().getSimpleName().endsWith("String"))) {
                    message.add(String.format(ResManager.loadKDString("实体关联条件第%s行：非字符串类型不能使用包含条件", "QueryDynSourceValid_15",
                            BOS_DESIGNER_PLUGIN), line + 1));
                }
                // Child text that does not resolve is treated as a literal and checked against the
                // parent's type. The like warning above does not change the return value, so a row
                // can get both that warning and a mismatch message.
                return validateProperty(parentProp, childField);
            } else {
                return false;
            }
        }
        // Reached only on row 0 when either side is not an allowed join type.
        return false;
    }

    /**
     * Pairs a property type with a regular expression. Dates need four digits, a hyphen, two
     * digits, a hyphen and at least one more digit. Decimals accept 12 or 12.50 but not 12.5.
     * Integer and long share one pattern for optionally negative digits, so -42 passes both. The
     * locale-string rule is empty because validate applies the string rule to that type.
     */
    private enum ValidateType {
        /**
         *
         * 日期校验
         */
        DATE_TYPE("\\d\\d\\d\\d-\\d\\d-\\d\\d*", Date.class),
        /**
         *
         * 金额校验
         */
        BIG_DECIMAL_TYPE("^[0-9]+(.[0-9]{2})?$", BigDecimal.class),
        /**
         * 
         * 数字校验
         */
        INTEGER_TYPE("^-?\\d+$", Integer.class),
        /**
         * 数字校验
         */
        LONG_TYPE("^-?\\d+$", Long.class),
        /**
         * 多语言类型
         */
        I_LOCALE_STRING_TYPE("", ILocaleString.class),
        /**
         * 字符类型，用于识别SQL注入关键字
         */
        STRING_TYPE("\\b(and|exec|insert|select|drop|grant|alter|delete|update|count|" + "chr|mid|master|truncate|"
            + "char|declare|or)\\b|(\\*|;|\\+)", String.class);
        /** 字段类型 **/
        private Class<?> validateName;
        /**
         * 校验规则
         */
        private String validateRules;

        ValidateType(String rules, Class<?> name) {
            this.validateName = name;
            this.validateRules = rules;
        }

        /**
         * Compared with equals against the parent property type, so an entry is chosen only on an
         * exact class match.
         */
        public Class<?> getValidateName() {
            return validateName;
        }

        @SuppressWarnings("unused")
        private void setValidateName(Class<?> validateName) {
            this.validateName = validateName;
        }

        public String getValidateRules() {
            return validateRules;
        }

        @SuppressWarnings("unused")
        private void setValidateRules(String validateRules) {
            this.validateRules = validateRules;
        }

        /**
         * 
         * 校验方法 String和ILocaleString类型的校验反向校验，即匹配不到则通过
         * 
         * @param validateType 校验类型
         * @param childField 子实体字段
         * @return 校验结果
         */
        public static boolean validate(ValidateType validateType, String childField) {
            // String and ILocaleString values pass only when wrapped in single quotes and the
            // STRING_TYPE keyword pattern is found nowhere in the text; an unquoted value always
            // fails. A keyword anywhere inside a quoted value rejects it.
            if (validateType.validateName.equals(String.class) || validateType.validateName.equals(ILocaleString.class)) {
                // Example: 'abc' passes, abc fails for lacking quotes, and 'a;b' fails on the
                // semicolon.
                if (childField.endsWith("'") && childField.startsWith("'")) {
                    return !Pattern.compile(kd.bos.designer.query.QueryDynSourceValid.ValidateType.STRING_TYPE.getValidateRules())
                        .matcher(childField).find();
                } else {
                    return false;
                }
            }
            // Pattern.matches must match the whole value; for Long, 123 passes and 12a fails.
            return Pattern.matches(validateType.validateRules, childField);
        }
    }

    /**
     * 校验值 校验属性属性 与 校验属性 是否匹配。
     * 
     * @param parentProp 父实体字段属性
     * @param childField 子实体字段填写的值
     * @return 校验结果
     */
    private static boolean validateProperty(IDataEntityProperty parentProp, String childField) {
        // 如果是 in 的方式，需要按逗号拆分值
        String[] childFieldValues = StringUtils.split(childField, true, ",".toCharArray());
        // For a type listed in ValidateType or a basedata parent, the method returns while
        // handling the first value that reaches a matching branch. A parent type matching no entry
        // and not basedata yields true for any text.
        for (int i = 0; i < childFieldValues.length; i++) {
            for (ValidateType validateType : ValidateType.values()) {
                // 判断实体字段类型
                if (validateType.getValidateName().equals(parentProp.getPropertyType())) {
                    return ValidateType.validate(validateType, childFieldValues[i]);
                } else if (parentProp.getPropertyType().equals(DynamicObject.class) && parentProp instanceof BasedataProp) {
                    // 基础资料字段：按引用ID的类型校验值（ID可能是长整型或字符串）
                    BasedataProp parentBasedataProp = (BasedataProp)parentProp;
                    // The value is checked against the referenced id's type: a long id needs
                    // optionally negative digits such as 1001.
                    if (parentBasedataProp.getRefIdProp().getPropertyType().getSimpleName().equalsIgnoreCase("long")) {
                        return Pattern.matches(kd.bos.designer.query.QueryDynSourceValid.ValidateType.LONG_TYPE.validateRules,
                            childFieldValues[i]);
                    }
                    // Any other id type only needs to avoid the string deny list, without the
                    // quote rule applied in validate.
                    return
                            !Pattern.compile(ValidateType.STRING_TYPE.getValidateRules()).matcher(childFieldValues[i]).find();

                }
            }
        }
        return true;
    }

    /**
     * Null and every other property class return false.
     */
    private static <T> boolean enableFieldProp(T t) {
        if (t instanceof BasedataProp || t instanceof LongProp || t instanceof BigIntProp || t instanceof TextProp
            || t instanceof VarcharProp) {
            return true;
        }
        return false;
    }

    /**
     * Only the last path segment is used, so a.b.name and name look up the same property name in
     * the aliased entity.
     */
    private static IDataEntityProperty getFieldProp(String field, String fieldAlias, IDataModel dataModel) {
        String[] propNames = StringUtils.split(field, true, ".".toCharArray());
        String fieldValue = null;
        if (propNames.length == 0) {
            fieldValue = field;
        } else {
            fieldValue = propNames[propNames.length - 1];
        }
        String entityNumber = getEntityNumberByAlias(fieldAlias, dataModel);
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Properties are searched in order, including the item properties of entries, and the
        // first name match wins. An entry property can itself match only while its item type has
        // properties, because that test sits inside the item loop.
        for (IDataEntityProperty dtProp : properties) {
            if (dtProp instanceof EntryProp) {
                EntryProp entryProp = (EntryProp)dtProp;
                IDataEntityType entryEntitytype = entryProp.getItemType();
                DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
                for (IDataEntityProperty entryDtProp : entryProperties) {
                    if (entryDtProp.getName().equals(fieldValue)) {
                        return entryDtProp;
                    }
                    if (dtProp.getName().equals(fieldValue)) {
                        return dtProp;
                    }
                }
            } else {
                if (dtProp.getName().equals(fieldValue)) {
                    return dtProp;
                }
            }
        }
        // Null means no property of that name was found; callers treat it as a literal value or as
        // a failure.
        return null;
    }

    /**
     * 根据实体别名获取实体编码
     *
     * @param entityAlias 实体别名
     * @param dataModel 数据模型
     * @return 实体编码，找不到时为null
     */
    private static String getEntityNumberByAlias(String entityAlias, IDataModel dataModel) {
        // Listed entities are searched before the main entity, so a listed entity that shares the
        // main alias resolves to its own number.
        String entityNumber = null;
        if (!StringUtils.isEmpty(entityAlias)) {
            DynamicObjectCollection dynColl = (DynamicObjectCollection) dataModel.getEntryEntity("queryentityentry");
            for (DynamicObject dynObj : dynColl) {
                String curEntityAlias = dynObj.getString("entityalias");
                if (entityAlias.equals(curEntityAlias)) {
                    entityNumber = dynObj.getString("entitynumber");
                    break;
                }
            }
        }
        // The main entity's number comes from the basedata stored in mainentityname. Null is
        // returned when neither source knows the alias.
        if (entityNumber == null && entityAlias != null) {
            String mainEntityAlias = (String) dataModel.getValue("mainentityalias");
            if (mainEntityAlias != null && entityAlias.equals(mainEntityAlias)) {
                DynamicObject mainEntity = (DynamicObject) dataModel.getValue("mainentityname");
                if (mainEntity != null) {
                    entityNumber = mainEntity.getString("number");
                }
            }
        }
        return entityNumber;
    }
}
