/*
 * Holds two fixed lookup tables and reads one system property for the field designer.
 * FIELD_TYPE_MAPPER turns a designer control type into a field property type and
 * FIELD_TYPE_FORM_MAPPER turns that into its property page, so lookups chain, e.g. TextAreaField
 * gives TextAreaProp, which gives bos_devpn_proptext. Both maps are filled once in the static
 * initializer.
 */
package kd.bos.devportal.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 标准字段的类型：设计器控件类型与字段属性类型的对照，字段属性类型与其属性页面的对照，以及字段的创建方式。
 */
public class FieldsType {

    /** 字段创建方式的系统参数，"3"表示不维护字段与标准字段的引用关系 */
    public static final String FIELD_CREATE_WAY = "fieldcreateway";

    /** 设计器控件类型(_Type_) -> 字段属性类型 */
    public static final Map<String, String> FIELD_TYPE_MAPPER;

    /** 字段属性类型 -> 属性页面 */
    public static final Map<String, String> FIELD_TYPE_FORM_MAPPER;

    static {
        Map<String, String> types = new HashMap<>(16);
        types.put("TextField", "TextProp");
        types.put("TextAreaField", "TextAreaProp");
        types.put("MuliLangTextField", "MuliLangTextProp");
        types.put("LargeTextField", "LargeTextProp");
        types.put("DateField", "DateProp");
        types.put("DateTimeField", "DateTimeProp");
        types.put("TimeField", "TimeProp");
        types.put("CheckBoxField", "BooleanProp");
        types.put("ComboField", "ComboProp");
        types.put("MulComboField", "MulComboProp");
        types.put("IntegerField", "IntegerProp");
        types.put("BigIntField", "BigIntProp");
        types.put("DecimalField", "DecimalProp");
        // Wrapping after filling means puts from callers throw UnsupportedOperationException, and
        // the inner map is never exposed.
        FIELD_TYPE_MAPPER = Collections.unmodifiableMap(types);

        // Pages are shared: the three text types use one page, large text and the three date and
        // time types use another, and both integer types use a third.
        Map<String, String> forms = new HashMap<>(16);
        forms.put("TextProp", "bos_devpn_proptext");
        forms.put("TextAreaProp", "bos_devpn_proptext");
        forms.put("MuliLangTextProp", "bos_devpn_proptext");
        forms.put("LargeTextProp", "bos_devpn_proplargetext");
        forms.put("DateProp", "bos_devpn_proplargetext");
        forms.put("DateTimeProp", "bos_devpn_proplargetext");
        forms.put("TimeProp", "bos_devpn_proplargetext");
        forms.put("BooleanProp", "bos_devpn_propcheckbox");
        forms.put("ComboProp", "bos_devpn_propcombo");
        forms.put("MulComboProp", "bos_devpn_propmulcombo");
        forms.put("IntegerProp", "bos_devpn_propinteger");
        forms.put("BigIntProp", "bos_devpn_propinteger");
        forms.put("DecimalProp", "bos_devpn_propdecimal");
        FIELD_TYPE_FORM_MAPPER = Collections.unmodifiableMap(forms);
    }

    private FieldsType() {
    }

    /**
     * 字段创建方式：1 引用标准字段，2 可新建字段，3 不维护标准字段关系；未配置时为1。
     */
    public static String getFieldCreateWay() {
        // Read from JVM system properties on every call, so a System.setProperty change takes
        // effect at once; the value is returned as set, with no check that it is 1, 2 or 3.
        return System.getProperty(FIELD_CREATE_WAY, "1");
    }
}
