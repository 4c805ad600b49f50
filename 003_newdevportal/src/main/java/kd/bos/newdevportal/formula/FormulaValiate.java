/*
 * Checks a formula typed in the designer and builds numbered tips for the user. parseFormula cuts
 * out the {{...}} field markup and looks each field up in the entity metadata. It puts a sample
 * value of matching type in place of each field, then splits the result into function fragments.
 * Its findings stay in instance fields (formula, funcFormula, verifySymbol, removeFiledFunc,
 * info), which checkFunction must read afterwards on the same instance to report symbols, quoting,
 * brackets and engine errors. valiateResult is a separate check that parses and runs a given text
 * with FormulaEngine and maps its exceptions to tips.
 */
package kd.bos.newdevportal.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;

public class FormulaValiate {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN="bos-devportal-new-plugin";
    /**
     * Loaded lazily by getFuncType on first use and then kept for the life of the instance.
     */
    private FunctionTypes functionTypes;
    /**
     * Function id mapped to return type, built once by getFuncType; every name search iterates it,
     * so when several names match, the one reported depends on HashMap iteration order.
     */
    private Map<String, Object> resultFunc;
    /**
     * Source of the fields that {{...}} markup may reference; getFields reads its items the first
     * time parseFormula runs.
     */
    private EntityMetadata entityMetadata;
    /**
     * Field items of entityMetadata, filled once per instance; getField scans this list linearly
     * by key.
     */
    private List<Field<?>> fields;

    /**
     * Leaves plugin and entityMetadata null; parseFormula dereferences entityMetadata on its first
     * call, and replaceValue dereferences the plugin for every field, so formulas are parsed with
     * the other constructor.
     */
    public FormulaValiate() {
    }

    /**
     * The plugin's view tells getEntityId which designer form is open; the metadata supplies the
     * fields a formula may reference.
     */
    public FormulaValiate(AbstractFormPlugin plugin, EntityMetadata entityMetadata) {
        this.plugin = plugin;
        this.entityMetadata = entityMetadata;
    }

    /**
     * Result map handed back by checkFunction: RESULT maps to the state builder holding FAIL or
     * SUCCESS, MSG to the builder of numbered tips; the check helpers write into it.
     */
    private Map<String, StringBuilder> verifyResult = new HashMap<>(2);
    private AbstractFormPlugin plugin;
    private final static String RESULT = "result";
    private final static String MSG = "msg";
    private final static String SUCCESS = "success";
    private final static String FAIL = "fail";
    /**
     * Raw text of the last parseFormula call; checkFunction compares it with the empty string.
     */
    private String formula;
    /**
     * Formula with every field replaced by its sample value; checked for quoting and then split
     * into function fragments.
     */
    private String funcFormula;
    /**
     * Function fragments of funcFormula, each followed by the U+20AB separator; isLackSymbol
     * splits it back into fragments.
     */
    private String removeFiledFunc;
    //去掉字段后的公式文本，用于检验符号
    private String verifySymbol;
    //提示信息的序号
    private int number = 1;
    /**
     * Carries findings from parsing to checkFunction: RESULT holds a missing-bracket message from
     * handleFunction, MSG the reason parseFormula failed. Cleared at the start of each
     * parseFormula call.
     */
    private Map<String, String> info = new HashMap<>(2);
    private static Log LOG = LogFactory.getLog(FormulaValiate.class);

    /**
     * Characters that may not sit just after '(' or just before ')' of a function; verifySymbol
     * flags both MAX(,1) and MAX(1,) because of the comma.
     */
    private static List<Character> symbol = new ArrayList<>(14);
    /**
     * Sample texts compared, with quotes stripped, against the token the engine rejects, so a
     * rejected sample value is reported as a wrong parameter type instead of an extra symbol.
     */
    private static List<String> replace = new ArrayList<>(4);

    static {
        symbol.add('#');
        symbol.add('$');
        symbol.add('*');
        symbol.add(',');
        symbol.add('.');
        symbol.add('/');
        symbol.add(':');
        symbol.add(';');
        symbol.add('<');
        symbol.add('>');
        symbol.add('=');
        symbol.add('?');
        symbol.add('@');
        symbol.add('\\');
        //字段替换用的示例值
        replace.add("12345");
        replace.add("king");
        replace.add("1949-10-01");
        replace.add("true");
    }


    /**
     * Keeps only the metadata items that are Field instances, in metadata order; items of other
     * kinds are never found by getField.
     */
    private void getFields() {
        List<EntityItem<?>> items = entityMetadata.getItems();
        fields = new ArrayList<>(10);
        Field<?> field = null;
        for (EntityItem item : items) {
            if (item instanceof Field) {
                field = (Field<?>) item;
                fields.add(field);
            }
        }
    }

    /**
     * Returns the first field whose key equals fieldId, or null when none does; fieldId must not
     * be null because equals is called on it.
     */
    private Field<?> getField(String fieldId) {
        Field<?> field = null;
        for (Field f : fields) {
            if (fieldId.equals(f.getKey())) {
                field = f;
                break;
            }
        }
        return field;
    }

    /**
     * 功能描述:解析公式检验错误
     *
     * @param formula
     * @return java.lang.StringBuilder
     */
    public StringBuilder parseFormula(String formula) {
        // Returns only the sample values of the fields, separated by spaces, or the marker text on
        // failure; the substituted formula itself stays in instance fields for checkFunction. The
        // field list is loaded once, so later metadata changes are not seen by the same instance.
        this.formula = formula;
        info.clear();
        if (fields == null) {
            getFields();
        }
        //公式拆分后的片段：字段前的文本和字段
        List<String> result = new ArrayList<>();
        //字段后的剩余文本
        Stack<String> behind = new Stack<>();
        StringBuilder error = new StringBuilder();
        //减少循环的次数
        boolean isFind = false;
        // k marks where the next plain-text piece starts, just after the previous closing }}.
        int k = 0;
        // Both markers must appear somewhere; otherwise the whole formula is kept as one plain
        // piece and no field lookup happens.
        if (formula.contains("{{") && formula.contains("}}")) {
            for (int i = 0; i < formula.length(); i++) {
                // Each {{ is paired with the first }} after it and the text between them is the
                // field markup; for 1+{{<f id="a" text="A">}}*2 the pieces so far are "1+" and the
                // markup.
                if (formula.charAt(i) == '{' && i + 1 < formula.length() && formula.charAt(i + 1) == '{') {
                    for (int j = i + 2; j < formula.length(); j++) {
                        if (formula.charAt(j) == '}' && formula.charAt(j + 1) == '}') {
                            //左精确匹配
                            String left = formula.substring(k, i);
                            String fileld = formula.substring(i + 2, j);
                            //右精确匹配
                            String right = formula.substring(j + 2, formula.length());
                            result.add(left);
                            result.add(fileld);
                            behind.add(right);
                            // Jumps past the closing }} so the outer loop resumes after the field,
                            // and the next left piece starts at k.
                            i = j + 1;
                            k = i + 1;
                            isFind = true;
                        }
                        // Stops the inner scan once the closing pair for this field has been
                        // taken.
                        if (isFind) {
                            isFind = false;
                            break;
                        }
                    }
                }
            }
        } else {
            result.add(formula);
        }
        // Appends the trailing text after the last field, such as "*2" in the example above.
        if (behind.size() > 0) {
            String pop = behind.pop();
            result.add(pop);
        }

        try {
            // Any failure while substituting fields, such as an unknown field or an unbound type,
            // gives the marker text below and keeps its reason; checkFunction looks for that marker.
            return handleFormula(result);
        } catch (Exception e) {
            // A KDBizException carries a specific reason such as an unknown field or an unbound
            // type; any other exception gets the generic tip.
            info.put(MSG, e instanceof KDBizException ? e.getMessage() : getErrorTip());
            return error.append("verify formula error");
        }
    }

    /**
     * 功能描述: 处理公式，把字段替换为示例值
     *
     * @param list
     * @return java.lang.StringBuilder
     */
    private StringBuilder handleFormula(List<String> list) {
        // sb collects only the sample values and is returned, builder holds the whole formula with
        // values substituted, and symbol holds the text outside fields.
        StringBuilder sb = new StringBuilder();
        StringBuilder builder = new StringBuilder();
        StringBuilder symbol = new StringBuilder();
        for (String s : list) {

            // A piece is treated as field markup when it contains both id and text; every other
            // piece is copied as plain formula text.
            if (s.contains("id") && s.contains("text")) {
                String fieldId = handleField(s);
                sb.append(fieldId).append(" ");
                builder.append(fieldId);
            } else {
                builder.append(s);
                symbol.append(s);
            }
        }
        // Both strings are read later by checkFunction, so they must be set before that method
        // runs.
        this.funcFormula = builder.toString();
        this.verifySymbol = symbol.toString();
        //解析函数
        operatorFunction(this.funcFormula);
        return sb;
    }

    /**
     * 功能描述:函数自运算
     *
     * @param str
     * @return void
     */
    private void operatorFunction(String str) {
        // sb2 is the accumulator handleFunction fills through its recursion; the result is blank
        // when no registered function name occurs.
        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        //解析引用函数
        String s1 = handleFunction(str, sb2);
        if (StringUtils.isNotBlank(s1)) {
            sb.append(s1);
        }
        this.removeFiledFunc = sb.toString();
    }

    /**
     * 功能描述:解析字段得到字段id
     *
     * @param s
     * @return java.lang.String
     */
    private String handleField(String s) {
        // Extracts the value of id="..." from the markup and returns the sample value for that
        // field.
        String str = "";
        //减少循环的次数
        boolean isFind = false;
        for (int i = 0; i < s.length(); i++) {
            //精确匹配id="，减少匹配的错误率
            if (s.charAt(i) == 'd' && s.charAt(i + 1) == '=' && s.charAt(i + 2) == '"') {
                // j starts at the opening quote and stops at the first space; the id runs from
                // after the quote to the character before that space. For id="amount" text=..., d
                // is at 1, the space at 11, and substring(4, 10) gives amount.
                for (int j = i + 2; j < s.length(); j++) {
                    //以空格为结束符
                    if (s.charAt(j) == ' ') {
                        str = s.substring(i + 3, j - 1);
                        isFind = true;
                        break;
                    }
                    if (isFind) {
                        break;
                    }
                }
            }
            // With no id=" or no space after it, str stays empty and replaceValue is asked for an
            // empty key.
            if (isFind) {
                break;
            }
        }
        //根据字段替换字段值
        return replaceValue(str);
    }


    /**
     * 功能描述:检验函数中是否含有字段变量
     *
     * @param s
     * @param sb
     * @return java.lang.String
     */
    private String replaceFieldHandleFunction(String s, StringBuilder sb) {
        // Works like handleFunction without space removal or bracket checks: around function
        // pieces it recurses on the text before and after, and appends each piece followed by a
        // space to sb, whose text it returns.
        Map<String, Object> contain = isContainFunction(s);
        boolean isFind = false;
        boolean isCheck = true;
        if (contain.get("msg") != null) {
            String str = (String) contain.get("msg");
            for (int i = 0; i < s.length() - str.length() + 1; i++) {
                if (s.charAt(i) == str.charAt(0) && s.charAt(i + str.length() - 1) == str.charAt(str.length() - 1)) {
                    for (int j = i + str.length(); j < s.length(); j++) {
                        if (s.charAt(j) == ')') {
                            String left = s.substring(0, i);
                            String right = s.substring(j + 1, s.length());
                            //递归 ture>10 AND ture<10
                           replaceFieldHandleFunction(left, sb);
                            //添加函数片段，用空格分隔
                            String functionValue = s.substring(i, j + 1);
                            sb.append(functionValue).append(" ");
                            //递归
                            replaceFieldHandleFunction(right, sb);
                            isFind = true;
                        }
                    }
                    if (isFind) {
                        break;
                    }
                }
                if (isFind) {
                    isFind = false;
                    break;
                }
            }
        }
        return sb.toString();
    }


    /**
     * 功能描述:校验函数
     *
     * @param s
     * @param sb
     * @return java.lang.String
     */
    private String handleFunction(String s, StringBuilder sb) {
        // All spaces are removed, so positions refer to the compacted text and MAX ( 1 ) is
        // checked as MAX(1).
        s = s.trim().replaceAll(" ", "");
        // Recursion ends when no registered function name occurs in s; sb is then returned
        // unchanged.
        Map<String, Object> contain = isContainFunction(s);
        boolean isFind = false;
        boolean isCheck = true;
        if (contain.get("msg") != null) {
            String str = (String) contain.get("msg");
            // Every registered name contained in s; its size is the number of ')' characters that
            // must be seen before a fragment is closed.
            List<String> containMultipleFunction = isContainMultipleFunction(s);
            // 计算已匹配的右括号个数
            int count = 0;
            //AND(ROUND(abs(sqrt(10* 2),2))),max(ROUND(abs(sqrt(10*2),2)))
            if (containMultipleFunction.size() > 1) {
                // With several names, the scan starts from the one occurring first, so in
                // AND(ROUND(1,2)) the fragment starts at AND.
                str = getFunc(s);
            }
            for (int i = 0; i < s.length() - str.length() + 1; i++) {
                // Only the first and last characters of the name are compared at position i, not
                // the whole name.
                if (s.charAt(i) == str.charAt(0) && s.charAt(i + str.length() - 1) == str.charAt(str.length() - 1)) {
                    for (int j = i + str.length(); j < s.length(); j++) {
                        //ROUNDDOWN
                        if (s.charAt(j) == 'D') {
                            Map<String, Object> down = isContainFunction("ROUNDDOWN");
                            if (down.get("msg") != null) {
                                j = j + 4;
                            }
                            //ROUNDUP
                        } else if (s.charAt(j) == 'U') {
                            Map<String, Object> up = isContainFunction("ROUNDUP");
                            if (up.get("msg") != null) {
                                j = j + 2;
                            }
                        }
                        //函数标识符后必须紧跟括号
                        if (isCheck && s.charAt(j) != '(') {
                            String result = String.format(ResManager.loadKDString("函数%s()格式错误，缺少括号。", "FormulaValiate_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), str);
                            // The message goes to info, not verifyResult; checkFunction numbers it
                            // later. isCheck limits the bracket checks to the first character
                            // after the name.
                            info.put(RESULT, result);
                            isCheck = false;
                            //验证函数括号是否完整
                        } else {
                            if (isCheck) {
                                // Balance is checked from the function name to the end of s, so
                                // unbalanced brackets anywhere later are also reported for this
                                // function.
                                String rightStr = s.substring(i, s.length());
                                boolean bracket = isBracket(rightStr);
                                if (!bracket) {
                                    String result = String.format(ResManager.loadKDString("函数%s()格式错误，缺少括号。", "FormulaValiate_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]), str);
                                    info.put(RESULT, result);
                                }
                                isCheck = false;
                            }
                            // Every ')' counts, including those of nested calls; with ROUND and
                            // ABS found in ROUND(ABS(-1),2), the first ')' gives count 1 and the
                            // last gives 2, closing the whole fragment.
                            if (s.charAt(j) == ')') {
                                count++;
                                //排除AND(ROUND(abs(sqrt(2,2),2)) max(10,2)
                                if (count == containMultipleFunction.size()) {
                                    String left = s.substring(0, i);
                                    String right = s.substring(j + 1, s.length());
                                    // The text before the fragment is searched first and the text
                                    // after it last, so fragments are appended left to right.
                                    handleFunction(left, sb);
                                    //添加函数片段，用特殊字符分割，便于后续逐个校验函数的非法参数
                                    String functionValue = s.substring(i, j + 1);
                                    sb.append(functionValue).append("\u20AB");
                                    //递归
                                    handleFunction(right, sb);
                                    isFind = true;
                                }
                            }
                        }
                        // A closed fragment ends both scans; the text on its right has already
                        // been handled by the recursion.
                        if (isFind) {
                            break;
                        }
                    }
                }
                if (isFind) {
                    isFind = false;
                    break;
                }
            }
        }
        return sb.toString();
    }


    /**
     * 功能描述:获取含有多个函数最前面的函数
     *
     * @param s
     * @return java.lang.String
     */
    public String getFunc(String s) {
        List<String> containFunction = isContainMultipleFunction(s);
        String func = null;
        // Returns the registered name whose first occurrence in s is earliest, or null when fewer
        // than two names occur; on equal positions the name met first in map order is kept.
        if (containFunction.size() > 1) {
            int index = 0;
            for (int i = 0; i < containFunction.size(); i++) {
                // Positions are compared by the index of the whole name.
                int position = s.indexOf(containFunction.get(i));
                if (i == 0) {
                    index = position;
                    func = containFunction.get(i);
                }
                if (position < index) {
                    index = position;
                    func = containFunction.get(i);
                }
            }
        }
        return func;
    }


    /**
     * 功能描述:是否包含函数
     *
     * @param s
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    private Map<String, Object> isContainFunction(String s) {
        // MSG receives the last matching name in resultFunc's iteration order and returnType its
        // return type; an empty map means no name occurs. Matching is plain substring search, so a
        // short name inside a longer one matches too.
        Map<String, Object> result = new HashMap<>(1);
        getFuncType();
        for (Map.Entry<String, Object> entry : resultFunc.entrySet()) {
            String key = entry.getKey();
            if (s.contains(key)) {
                result.put(MSG, key);
                result.put("returnType", entry.getValue());
            }
        }
        return result;
    }

    /**
     * 功能描述:是否包含多个函数
     *
     * @param s
     * @return java.util.List<java.lang.String>
     */
    private List<String> isContainMultipleFunction(String s) {
        // Collects every registered name contained in s, including names that occur only as part
        // of a longer name.
        List<String> result = new ArrayList<>();
        getFuncType();
        for (Map.Entry<String, Object> entry : resultFunc.entrySet()) {
            String key = entry.getKey();
            if (s.contains(key)) {
                result.add(key);
            }
        }
        return result;
    }


    /**
     * 功能描述:替换字段值
     *
     * @param fieldId
     * @return java.lang.String
     */
    private String replaceValue(String fieldId) {
        // Reads the plugin's view, so plugin must be set whenever a formula contains a field.
        String entityId = getEntityId(plugin);
        String value = "";
        String name = "";
        String simpleName = "";
        //$. $subentryentity.$subentryentityentityentity.id
        if (fieldId.contains(".")) {
            // The part before the first dot must be a field of this entity; otherwise a
            // field-not-found KDBizException ends parsing with that message.
            String[] split = fieldId.split("\\.");
            Field<?> field = getField(split[0]);
            if (field == null) {
                throw new KDBizException(ResManager.loadKDString("字段不存在","FormulaValiate_2",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
            }
            // Three parts, as in attach.prop.id: the attachment's entity type is loaded, prop must
            // be a basedata property there, and the third part takes the primary key type when it
            // contains id, else that property's type. Other field kinds leave the value empty.
            if (split.length > 2) {
                //附件字段
                if (field instanceof AttachmentField) {
                    //subentryentity.$testdate.status
                    String baseEntityId = ((AttachmentField) field).getBaseEntityId();
                    if (baseEntityId == null) {
                        throw new KDBizException(ResManager.loadKDString("没有绑定附件类型。","FormulaValiate_3",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
                    }
                    MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache.getDataEntityTypeById(baseEntityId);
                    IDataEntityProperty property = mainEntityType.findProperty(split[1]);
                    if (property instanceof BasedataProp) {
                        String refId = ((BasedataProp) property).getBaseEntityId();
                        if (refId == null) {
                            throw new KDBizException(ResManager.loadKDString("未绑定基础资料类型。","FormulaValiate_4",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
                        }
                        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(refId);
                        if (split[2].contains("id")) {
                            simpleName = entityType.getPrimaryKey().getPropertyType().getSimpleName();
                            value = getValue(simpleName);
                        } else {
                            simpleName = entityType.findProperty(split[2]).getPropertyType().getSimpleName();
                            value = getValue(simpleName);
                        }
                    }
                }
            } else {
                //basedataid basedatatext basedatafield.number
                if (split[1].contains("id")) {
                    //基础资料
                    value = typeValue(field);
                } else {
                    //basedatafield.number
                    if ((field instanceof BasedataField)) {
                        // Two parts whose second part lacks id, such as basedatafield.number: that
                        // name is looked up on the referenced entity and its type mapped by
                        // getValue; a second part containing id uses the field's own db type
                        // instead.
                        if (((BasedataField) field).getBaseEntityId() == null) {
                            LOG.error(field.getFieldName() + "没有绑定基础资料类型");
                            throw new KDBizException(ResManager.loadKDString("未绑定基础资料类型。", "FormulaValiate_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                        }
                        value = getRefField(((BasedataField) field).getBaseEntityId(), split[1]);
                    }
                    //多选基础资料
                    if (field instanceof MulBasedataField) {
                        // Same lookup for multi-select basedata; a field of neither kind leaves
                        // the value empty.
                        String baseEntityId = ((MulBasedataField) field).getBaseEntityId();
                        if (baseEntityId == null) {
                            LOG.error(field+ "没有绑定基础资料类型");
                            throw new KDBizException(ResManager.loadKDString("未绑定基础资料类型。", "FormulaValiate_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                        }
                        value = getRefField(baseEntityId, split[1]);
                    }
                }
            }
        } else {
            //返回字段类型值
            Field<?> field = getField(fieldId);
            // A key without dots must name a field; check boxes always get true, every other field
            // the sample value of its db type.
            if (field == null){
                throw new KDBizException(ResManager.loadKDString("字段不存在","FormulaValiate_2",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
            }
            if (field instanceof CheckBoxField){
                value = "true";
            }else{
                value = typeValue(field);
            }

        }
        return value;
    }


    /**
     * 功能描述:根据基础资料id和属性获取属性类型对应的示例值
     *
     * @param refId
     * @param fieldName
     * @return java.lang.String
     */
    private String getRefField(String refId, String fieldName) {
        // Resolves fieldName among the referenced entity's fields and maps its property type's
        // simple name through getValue.
        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityTypeById(refId);
        String simpleName = entityType.getFields().get(fieldName).getPropertyType().getSimpleName();
        return getValue(simpleName);
    }

    /**
     * 功能描述:通过基础资料的字段名称获取字段
     *
     * @param entityMetadata
     * @return kd.bos.metadata.entity.commonfield.Field
     */
    private Field<?> getRefBaseDataField(EntityMetadata entityMetadata, String field) {
        // Returns the first item whose key equals field, or null when no metadata is given.
        if (entityMetadata != null) {
            List<EntityItem<?>> result = entityMetadata.getItems().stream().filter(f -> StringUtils.equals(field, f.getKey())).collect(Collectors.toList());
            return (Field<?>) result.get(0);
        }
        return null;
    }


    /**
     * 功能描述:得到字段的值
     *
     * @param name
     * @return java.lang.String
     */
    private String getValue(String name) {
        // Maps a simple type name, ignoring case, to a literal the engine can parse: text types
        // become the quoted "king", numeric types 12345, Date 1949-10-01, Boolean true; any other
        // name gives an empty string.
        String value = "";
        if ("String".equalsIgnoreCase(name)) {
            value = "\"king\"";
        } else if ("Integer".equalsIgnoreCase(name)) {
            value = "12345";
        } else if ("Long".equalsIgnoreCase(name)) {
            value = "12345";
        } else if ("Date".equalsIgnoreCase(name)) {
            value = "1949-10-01";
        } else if ("Boolean".equalsIgnoreCase(name)) {
            value = "true";
        } else if ("BigDecimal".equalsIgnoreCase(name)) {
            value = "12345";
        } else if ("ILocaleString".equalsIgnoreCase(name)) {
            value = "\"king\"";
        } else if ("Number".equalsIgnoreCase(name)) {
            value = "12345";
        } else if ("Int".equalsIgnoreCase(name)) {
            value = "12345";
        }
        return value;
    }


    /**
     * 功能描述:返回字段类型对应的示例值
     *
     * @param field
     * @return java.lang.String
     */
    private String typeValue(Field<?> field) {
        // Picks the sample by the field's database type code, grouped as labelled below; a code
        // outside these cases yields an empty string, which leaves nothing in the field's place in
        // the substituted formula.
        if (field == null) {
            throw new KDBizException(ResManager.loadKDString("字段不存在","FormulaValiate_2",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
        }
        int dbType = field.getFieldDBType();
        String value = "";
        switch (dbType) {
            //String
            case 2011:
            case 2004:
            case 12:
            case -9:
                value = "\"king\"";
                break;
            //Integer
            case 3:
            case 4:
            case -5:
                value = "12345";
                break;
            //Date
            case 91:
                value = "1949-10-01";
                break;
            //booblean
            case 16:
                value = "true";
                break;
            case 1:
                value = "0";
                break;
        }
        return value;
    }

    /**
     * 功能描述: 获取entityId
     *
     * @param plugin
     * @return java.lang.String
     */
    private String getEntityId(AbstractFormPlugin plugin) {
        // Only the two designer forms below give an id: the business object form passes it as
        // custom parameter entityId, the form designer keeps it in the page cache under id; any
        // other form yields null.
        String id = null;
        String formId = plugin.getView().getFormShowParameter().getFormId();
        //在业务对象表单打开的（新建模型）
        if ("bos_devpn_businessobj".equalsIgnoreCase(formId)) {
            FormShowParameter showParameter = plugin.getView().getFormShowParameter();
            id = (String) showParameter.getCustomParam("entityId");
        } else if ("bos_devpn_formdesign".equalsIgnoreCase(formId)) {
            //在单据表单打开的
            id = plugin.getPageCache().get("id");
        }
        return id;
    }

    /**
     * 功能描述:检验到函数为止
     *
     * @param parseValue
     * @return java.util.Map<java.lang.String, java.lang.StringBuilder>
     */
    public Map<String, StringBuilder> checkFunction(StringBuilder parseValue) {
        // verifyResult and number live on the instance and are reset at the start of each call.
        verifyResult = new HashMap<>(2);
        // parseFormula must have run on this instance first, since this method reads formula,
        // funcFormula, verifySymbol, removeFiledFunc and info set there.
        number = 1;
        String value = String.valueOf(parseValue);
        //第一个记录的是校验状态，第二个记录提示信息
        StringBuilder state = new StringBuilder();
        StringBuilder tip = new StringBuilder();
        // state and tip are shared by every helper; later helpers append FAIL only while state is
        // empty, so it reads FAIL once, and each tip gets the next number.
        List<StringBuilder> list = new ArrayList<>(2);
        list.add(state);
        list.add(tip);
        // The marker from parseFormula is reported as a failure with the reason parseFormula kept.
        if (value.contains("verify formula error")) {
            state.append(FAIL);
            verifyResult.put(RESULT, state);
            tip.append(info.get(MSG));
            verifyResult.put(MSG, tip);
            return verifyResult;
        } else if ("".equals(formula)) {
            state.append(FAIL);
            verifyResult.put(RESULT, state);
            tip.append(ResManager.loadKDString("请输入表达式","FormulaValiate_6",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
            verifyResult.put(MSG, tip);
            return verifyResult;
        }
        //检验汉字输入状态下的符号
        isChineseSymbol(this.verifySymbol, list);
        //检验手动输入的文本是否使用英文双引号
        isQuotes(this.funcFormula, list);
        // A missing-bracket message from handleFunction is numbered after the symbol and quote
        // tips.
        if (info.get(RESULT) != null) {
            if (verifyResult.get(RESULT) == null) {
                state.append(FAIL);
                verifyResult.put(RESULT, state);
            }
            tip.append(number).append(".").append(info.get(RESULT)).append("\n");
            verifyResult.put(MSG, tip);
            number++;
        }
        //括号
        isLackSymbol(this.removeFiledFunc, list);
        // Success is set only when no earlier step has put a result.
        if (verifyResult.get(RESULT) == null) {
            verifyResult.put(RESULT, state.append(SUCCESS));
            verifyResult.put(MSG, tip.append(ResManager.loadKDString("校验成功","FormulaValiate_5",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0])));
        }
        return verifyResult;
    }

    /**
     * 功能描述:是否是汉字输入状态下的符号
     *
     * @param str
     * @return void
     */
    private void isChineseSymbol(String str, List<StringBuilder> list) {
        // Reports only the first character from the listed punctuation blocks, such as a
        // full-width comma; field markup is not checked because verifySymbol holds only the text
        // outside fields.
        if (str == null) {
            return;
        }
        boolean f = true;
        char symbol = 'o';
        String tip = null;
        for (int i = 0; i < str.length(); i++) {
            // 获取一个字符
            char c = str.charAt(i);
            // UnicodeBlock是unicode里面的一个code
            Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
            // 通过UnicodeBlock变量ub 可以识别这个符号
            if (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
                    || ub == Character.UnicodeBlock.VERTICAL_FORMS) {
                //这是中文符号
                f = false;
                symbol = c;
                break;
            }
        }
        // The tip is formatted even when nothing is found; the 'o' placeholder never reaches the
        // user because the tip is used only when f is false.
        tip = String.format(ResManager.loadKDString("请在英文状态下输入符号“%s”。","FormulaValiate_7",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]), symbol);
        if (!f) {
            // This helper runs first in checkFunction, so state is still empty and FAIL is
            // appended without the emptiness check the others use.
            verifyResult.put(RESULT, list.get(0).append(FAIL));
            verifyResult.put(MSG, list.get(1).append(number).append(".").append(tip).append("\n"));
            number++;
        }
    }

    /**
     * 功能描述:公式中有中文时，检测中文是否用双引号括起来
     *
     * @param str
     * @return void
     */
    private void isQuotes(String str, List<StringBuilder> list) {
        if (str == null) {
            return;
        }
        // regex matches a run of CJK unified ideographs, regex2 such a run directly wrapped in
        // ASCII double quotes.
        String regex = "[\\u4e00-\\u9fa5]+";
        String regex2 = "\"[\\u4e00-\\u9fa5]+\"";
        try {
            Pattern compile = Pattern.compile(regex);
            Matcher matcher = compile.matcher(str);
            String tip = null;
            // The check is global: once any quoted run exists no tip is given, even if other runs
            // are unquoted; the tip shows the first run found.
            if (matcher.find()) {
                Pattern compile1 = Pattern.compile(regex2);
                Matcher matcher1 = compile1.matcher(str);
                if (!matcher1.find()) {
                    if (StringUtils.isEmpty(list.get(0))) {
                        verifyResult.put(RESULT, list.get(0).append(FAIL));
                    }
                    tip = String.format(ResManager.loadKDString("请使用英文双引号标识手动输入的文本（如“%s”）。","FormulaValiate_8",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]), matcher.group());
                    verifyResult.put(MSG, list.get(1).append(number).append(".").append(tip).append("\n"));
                    number++;
                }
            }
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * 功能描述: 验证括号
     *
     * @param s
     * @return boolean
     */
    private boolean isBracket(String s) {
        // Only round brackets are tracked; a ')' with nothing open or a '(' left over returns
        // false, as for MAX(1 or MAX(1)).
        Stack<Character> stack = new Stack<>();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '(':
                    stack.push(ch);
                    break;
                case ')':
                    if (stack.isEmpty()) {
                        return false;
                    }
                    char left = stack.pop();
                    if (left == '(' && ch == ')') break;
                    return false;
                default:
                    break;
            }
        }
        // check the stack is empty or not
        if (stack.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 功能描述:校验函数
     *
     * @param value
     * @return void
     */
    private void isLackSymbol(String value, List<StringBuilder> list) {
        if (value == null) {
            return;
        }
        // Splits on the U+20AB separator handleFunction put after every fragment; each non-blank
        // fragment is checked on its own.
        String[] split = value.trim().split("\u20AB");
        for (int i = 0; i < split.length; i++) {
            if (StringUtils.isNotBlank(split[i])) {
                verifySymbol(split[i], list);
            }
        }
    }

    /**
     * 功能描述: 验证函数是否多余的符号开头
     *
     * @param function
     * @return void
     */
    private void verifySymbol(String function, List<StringBuilder> list) {
        // The function named in tips is whatever isContainFunction returns for this fragment,
        // which may be the name of a nested call.
        function = function.replaceAll(" ", "");
        Map<String, Object> containFunction = isContainFunction(function);
        for (int i = 0; i < function.length(); i++) {
            // A '(' followed by a listed character, as in ROUND(,2), gives a tip; each hit adds
            // its own numbered tip.
            if (function.charAt(i) == '(' && i + 1 < function.length()) {
                char left = function.charAt(i + 1);
                if (symbol.contains(left)) {
                    if (StringUtils.isEmpty(list.get(0))) {
                        verifyResult.put(RESULT, list.get(0).append(FAIL));
                    }
                    String tip = String.format(ResManager.loadKDString("函数%s()参数括号内存在多余的符号，请修正。","FormulaValiate_9",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]), containFunction.get(MSG));
                    verifyResult.put(MSG, list.get(1).append(number).append(".").append(tip).append("\n"));
                    number++;
                }
            } else if (function.charAt(i) == ')') {
                // A ')' preceded by a listed character, as in MAX(1,), gives the same tip.
                char right = function.charAt(i - 1);
                if (symbol.contains(right)) {
                    if (StringUtils.isEmpty(list.get(0))) {
                        verifyResult.put(RESULT, list.get(0).append(FAIL));
                    }
                    String tip = String.format(ResManager.loadKDString("函数%s()参数括号内存在多余的符号，请修正。","FormulaValiate_9",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]), containFunction.get(MSG));
                    verifyResult.put(MSG, list.get(1).append(number).append(".").append(tip).append("\n"));
                    number++;
                }
            }
        }
        //验证是否可以解析
        verifyFunctionByEngine(function, (String) containFunction.get(MSG), list);
    }


    /**
     * 功能描述:通过公式引擎校验
     *
     * @param function
     * @return void
     */
    private void verifyFunctionByEngine(String function, String func, List<StringBuilder> list) {
        try {
            // Executes the fragment with field samples in place; no exception means no tip is
            // added.
            FormulaEngine.execExcelFormula(function);
        } catch (FormulaException e) {
            String message = e.getMessage();
            // Engine messages containing the localized word for parameter are shown as they are.
            if (message.contains(ResManager.loadKDString("参数","FormulaValiate_15",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0])) ){
                if (StringUtils.isEmpty(list.get(0))) {
                    verifyResult.put(RESULT, list.get(0).append(FAIL));
                }
                verifyResult.put(MSG, list.get(1).append(number).append(".").append(message).append("\n"));
                number++;
            }else if (message.contains("parse error")) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    String message1 = cause.getMessage();
                    if (message1.contains(ResManager.loadKDString("语法错误","FormulaValiate_16",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]))  && message1.contains(ResManager.loadKDString("无效符号","FormulaValiate_17",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]))) {
                        // Greedy, so it takes everything from the first to the last double quote
                        // of the cause message.
                        String regex = "\"(.*)\"";
                        Pattern p = Pattern.compile(regex);
                        Matcher m = p.matcher(message1);
                        if (m.find()) {
                            String group = m.group();
                            if (group != null) {
                                String tip = String.format(ResManager.loadKDString("函数%1s()参数括号内存在多余的符号%2s，请修正。","FormulaValiate_10",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]), func, group);
                                if (StringUtils.isEmpty(list.get(0))) {
                                    verifyResult.put(RESULT, list.get(0).append(FAIL));
                                }
                                // The first tip is always added; a later one only when the
                                // existing tips do not contain the FormulaValiate_18 resource
                                // text.
                                if (verifyResult.get(MSG) == null) {
                                    // If the quoted token, quotes removed, is a sample value, such
                                    // as king from the substituted "king", the tip speaks of a
                                    // wrong parameter type or format rather than an extra symbol.
                                    if (replace.contains(group.replaceAll("\"", ""))) {
                                        tip = String.format(ResManager.loadKDString("函数%s()参数括号内的参数类型或者格式不正确,请修正","FormulaValiate_11",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]), func);
                                    }
                                    verifyResult.put(MSG, list.get(1).append(number).append(".").append(tip).append("\n"));
                                    number++;
                                } else {
                                    if (!verifyResult.get(MSG).toString().contains(ResManager.loadKDString("存在多余符号。","FormulaValiate_18",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]))) {
                                        if (replace.contains(group.replaceAll("\"", ""))) {
                                            tip = String.format(ResManager.loadKDString("函数%s()参数括号内的参数类型或者格式不正确,请修正","FormulaValiate_12",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]), func);
                                        }
                                        verifyResult.put(MSG, list.get(1).append(number).append(".").append(tip).append("\n"));
                                        number++;
                                    }
                                }

                            }
                        }

                    }

                }
            }

        } catch (Exception e) {
            // Anything other than a FormulaException is only logged and adds no tip.
            LOG.error(e);
        }
    }

    /**
     * 功能描述:返回处理的结果
     *
     * @param parseValue
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    public Map<String, String> valiateResult(StringBuilder parseValue) {
        // Works on the given text alone and reads no state left by parseFormula.
        Map<String, String> result = new HashMap<>(2);
        String value = String.valueOf(parseValue);
        // A single space counts as empty input.
        if (" ".equals(value)) {
            result.put(RESULT, FAIL);
            result.put(MSG, ResManager.loadKDString("请输入表达式","FormulaValiate_6",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
            return result;
        }
        value = value.trim();
        // Only text other than these three error texts is parsed and executed; those three texts
        // fall through to the success result at the end.
        if (!StringUtils.equals(ResManager.loadKDString("字段不存在","FormulaValiate_19",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]),value)
        && !StringUtils.equals(ResManager.loadKDString("未绑定基础资料类型。","FormulaValiate_20",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]),value)
        && !StringUtils.equals(ResManager.loadKDString("未绑定附件类型。","FormulaValiate_21",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]),value)){
            try {
                Expr expr = FormulaEngine.parseFormula(value);
                FormulaEngine.execExcelFormula(expr);
                result.put(RESULT, SUCCESS);
                result.put(MSG, ResManager.loadKDString("校验成功","FormulaValiate_5",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
            } catch (FormulaException e) {
                result.put(RESULT, FAIL);
                String msg = e.getMessage();
                if (e.getMessage().contains("parse")) {
                    //错误信息含字段示例值时给出通用提示
                    if (msg.contains("12345") || msg.contains("king") || msg.contains("1949-10-01") || msg.contains("match input")) {
                        result.put(MSG, getErrorTip());
                    } else {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            String message = cause.getMessage();
                            // Compares the cause message's byte count in the platform charset with
                            // the outer message's length; when equal the generic tip is used,
                            // otherwise the cause message unless it mentions match input.
                            if (message.getBytes().length == msg.length()) {
                                result.put(MSG, getErrorTip());
                            } else if (message.contains("match input")) {
                                result.put(MSG, getErrorTip());
                            }else{
                                result.put(MSG, message);
                            }
                        }
                    }
                }else if ("0".equalsIgnoreCase(msg)) {
                    // A message of exactly 0 is read as an empty argument list.
                    result.put(MSG, ResManager.loadKDString("函数参数不能为空，至少输入一个参数。","FormulaValiate_13",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
                }
                if (result.get(MSG) == null) {
                    // An unknown-function message, found by the localized words for function and
                    // not exist, counts as success; any other message still unmapped is shown raw.
                    if (e.getMessage().contains(ResManager.loadKDString("函数","FormulaValiate_22",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0])) && e.getMessage().contains(ResManager.loadKDString("不存在","FormulaValiate_23",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]))) {
                        result.put(RESULT, SUCCESS);
                        result.put(MSG, ResManager.loadKDString("校验成功","FormulaValiate_5",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
                    }else{
                        result.put(MSG, e.getMessage());
                    }
                }
            } catch (ClassCastException e) {
                //参数类型不对，请检查函数语法后重新输入
                result.put(RESULT, FAIL);
                result.put(MSG, ResManager.loadKDString("参数类型不对，请检查函数语法后重新输入。","FormulaValiate_14",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
            } catch (ArrayIndexOutOfBoundsException e) {
                //参数不能为空MAX() 至少输入一个参数
                result.put(RESULT, FAIL);
                result.put(MSG, ResManager.loadKDString("函数参数不能为空，至少输入一个参数。","FormulaValiate_13",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
            } catch (Exception e) {
                result.put(RESULT, FAIL);
                result.put(MSG, e.getMessage());
            }
            return result;
        }
        result.put(RESULT, SUCCESS);
        result.put(MSG, ResManager.loadKDString("校验成功","FormulaValiate_5",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]));
        return result;
    }


    private Map<String, Object> getFuncType() {
        // Loads FunctionTypes once and builds resultFunc on the first call; later calls return the
        // cached map, so function types added afterwards are not seen by this instance.
        if (functionTypes == null) {
            functionTypes = FunctionTypes.get();
        }
        List<FunctionType> list = functionTypes.getFunctionTypes();
        if (resultFunc == null) {
            resultFunc = new HashMap<>(16);
            Iterator<FunctionType> iterator = list.iterator();
            while (iterator.hasNext()) {
                FunctionType next = iterator.next();
                String groupId = next.getGroupId();
                resultFunc.put(next.getId(), next.getReturnType());
            }
        }
        return resultFunc;
    }

    private boolean supportType(String groupId) {
        boolean support = true;
        // Returns false for the listed group ids and true for any other; a null id throws, since a
        // switch on a String dereferences it.
        switch (groupId) {
            case "Common":
            case "Bill":
            case "FI":
            case "SCMC":
            case "SCM":
            case "DRP":
            case "MMC":
                support = false;
                break;
        }
        return support;
    }

    private String getErrorTip() {
        // Generic multi-point tip used when no more specific reason is known.
        return ResManager.loadKDString("请检查核对公式、函数语法后重新输入： 1.符号是否为英文输入状态下输入；2.手动输入文本时，是否使用英文双引号标识 (如 \"输入的文字\")；3.公式、函数中是否存在多余的逗号，(如 函数(1,))；4.公式、函数是否缺少参数或参数类型不匹配；5.是否存在并行函数，如函数(1)函数(1)；6.公式、函数是否完整。","FormulaValiate_0",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]);
    }


}
