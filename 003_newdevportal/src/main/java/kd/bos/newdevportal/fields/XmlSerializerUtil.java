/*
 * Converts field definitions between their XML form and a DynamicObject that holds the field's
 * properties. toObject reads the XML with a binder that knows every field class in fieldTypeMapper
 * plus ComboItem. toDynamicObject copies the field's simple properties into the dynamic object and
 * turns list-valued ones into JSON strings through toJsonList. toXml goes the other way: getField
 * creates an empty field of the named type, the dynamic object's values are copied into it, an
 * "items" JSON string is rebuilt into objects by fromJsonList, and the field is written out as
 * indented XML.
 */
package kd.bos.newdevportal.fields;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;

class XmlSerializerUtil {
    /**
     * Keys are the type names accepted by getField, each paired with the field class it
     * instantiates. The same classes make up the binder's known types in toObject, so a field
     * class missing from this map can neither be created nor read from XML.
     */
    protected static Map<String, Class<?>> fieldTypeMapper = new HashMap<>();

    static {
        fieldTypeMapper.put("BigIntProp", BigIntField.class);
        fieldTypeMapper.put("BooleanProp", CheckBoxField.class);
        fieldTypeMapper.put("ComboProp", ComboField.class);
        fieldTypeMapper.put("DecimalProp", DecimalField.class);
        fieldTypeMapper.put("DateProp", DateField.class);
        fieldTypeMapper.put("DateTimeProp", DateTimeField.class);
        fieldTypeMapper.put("IntegerProp", IntegerField.class);
        fieldTypeMapper.put("LargeTextProp", LargeTextField.class);
        fieldTypeMapper.put("MuliLangTextProp", MuliLangTextField.class);
        fieldTypeMapper.put("MulComboProp", MulComboField.class);
        fieldTypeMapper.put("TextProp", TextField.class);
        fieldTypeMapper.put("TextAreaProp", TextAreaField.class);
        fieldTypeMapper.put("TimeProp", TimeField.class);
    }

    /**
     * Writes entity as indented, newline-separated XML with locale values not in full form. The
     * binder recognises only the types in dts, which is why the caller passes the field's own type
     * together with ComboItem.
     */
    private static String toXml(List<IDataEntityType> dts, Object entity, Object base) {
        ListDcxmlBinder binder = new ListDcxmlBinder(true, dts);
        DcxmlSerializer ser = new DcxmlSerializer(binder);
        ser.setIndent(true);
        ser.setNewlines(true);
        ser.setIsLocaleValueFull(false);
        return ser.serializeToString(entity, base);
    }

    public static Object toObject(String xml, Object base) {

        List<IDataEntityType> dts = new ArrayList<>(16);
        // Every mapped field type is registered so the XML may describe any of them. ComboItem is
        // added inside the loop, so it appears once per map entry; it covers the combo item lists.
        fieldTypeMapper.forEach((k, v) -> {
            dts.add(OrmUtils.getDataEntityType(v));
            dts.add(OrmUtils.getDataEntityType(ComboItem.class));
        });
        ListDcxmlBinder binder = new ListDcxmlBinder(true, dts);
        DcxmlSerializer ser = new DcxmlSerializer(binder);
        return ser.deserializeFromString(xml, base);
    }

    /**
     * Deserializes the field XML into a dynamic object holding the given properties.
     *
     * @param xml       field XML
     * @param propNames names of the properties to register
     * @return the dynamic object
     */
    public static DynamicObject toDynamicObject(String xml, String... propNames) {
        DynamicObjectType type = new DynamicObjectType();
        for (String propName : propNames) {
            // Each property is typed as Object so it can take either a simple value or the JSON
            // string built for list properties.
            type.registerProperty(propName, Object.class, "", false);
        }
        return toDynamicObject(type, xml);
    }

    /**
     * Deserializes the field XML into a dynamic object of the given type.
     * Non-simple properties are stored as JSON strings.
     *
     * @param dataEntityType target type
     * @param xml            field XML
     * @return the dynamic object
     */
    public static DynamicObject toDynamicObject(DynamicObjectType dataEntityType, String xml) {
        Object field = toObject(xml, null);
        DynamicObject data = new DynamicObject(dataEntityType);
        // The class of the deserialised field decides which properties exist to be copied;
        // toObject must return a non-null object for this call to work.
        IDataEntityType fieldEntityType = OrmUtils.getDataEntityType(field.getClass());
        Map<String, IDataEntityProperty> map = new HashMap<>(16);
        for (IDataEntityProperty property : fieldEntityType.getProperties()) {
            // Keys are lowercased, but the lookup below uses the target name unchanged. So only
            // target properties whose names are all lowercase, such as "items", find a match; any
            // others stay unset.
            map.put(property.getName().toLowerCase(), property);
        }
        List<IDataEntityType> dts = new ArrayList<>(16);
        // Only ComboItem is registered here, so toJsonList can bind list elements of that type.
        dts.add(OrmUtils.getDataEntityType(ComboItem.class));
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            String name = property.getName();
            IDataEntityProperty fieldProp = map.get(name);
            if (fieldProp !=null) {
                if (fieldProp instanceof ISimpleProperty) {
                    property.setValue(data, fieldProp.getValue(field));
                } else {
                    // A non-simple property is taken to be a list. For example, a ComboField's
                    // items become a JSON array string with one object per ComboItem.
                    property.setValue(data, toJsonList(dts, (List) fieldProp.getValue(field)));
                }
            }
        }
        return data;
    }

    public static String toXml(String fieldType ,DynamicObject data) {
        // Throws if fieldType is not a key of fieldTypeMapper.
        Field<?> field = getField(fieldType);
        IDataEntityType dataEntityType = data.getDataEntityType();
        IDataEntityType fieldEntityType = OrmUtils.getDataEntityType(field.getClass());
        Map<String, IDataEntityProperty> map = new HashMap<>(16);
        for (IDataEntityProperty property : fieldEntityType.getProperties()) {
            map.put(property.getName().toLowerCase(), property);
        }
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(fieldEntityType);
        dts.add(OrmUtils.getDataEntityType(ComboItem.class));
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            String name = property.getName();
            // "items" is held as a JSON string and must be turned back into objects
            if ("items".equals(name)) {
                // Expects the JSON string that toDynamicObject produced; a blank value leaves the
                // field's items untouched.
                String value = (String) property.getValueFast(data);
                if (StringUtils.isNotBlank(value)) {
                    List<Object> o = fromJsonList(dts, value);
                    map.get(name).setValue(field, o);
                }
            } else {
                // Every property of data must have a lowercase-named counterpart on the field;
                // otherwise map.get returns null and this line throws NullPointerException.
                map.get(name).setValue(field, property.getValue(data));
            }
        }
        return toXml(dts, field, null);
    }


    /**
     * Each element is serialised to a map using the given types, and the resulting list of maps
     * becomes one JSON array string.
     */
    private static String toJsonList(List<IDataEntityType> dts, List<Object> list) {
        ListDcxmlBinder binder = new ListDcxmlBinder(true, dts);
        List<Map<String, Object>> listData = new ArrayList<>(16);
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        ser.setIsLocaleValueFull(false);
        for (Object o : list) {
            listData.add(ser.serializeToMap(o, null));
        }
        return SerializationUtils.toJsonString(listData);
    }

    /**
     * Reverses toJsonList by deserialising each JSON object in the array back into an entity using
     * the given types. The string must parse as a JSON array whose elements are objects, because
     * each element is cast to Map.
     */
    private static List<Object> fromJsonList(List<IDataEntityType> dts, String jsonValue) {
        ListDcxmlBinder binder = new ListDcxmlBinder(true, dts);
        JSONArray list = JSON.parseArray(jsonValue);
        List<Object> listData = new ArrayList<>(16);
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        ser.setIsLocaleValueFull(false);
        for (Object o : list) {
            listData.add(ser.deserializeFromMap((Map) o, null));
        }
        return listData;
    }

    public static Field<?> getField(String fieldType) {
        // An unknown key gives null here, which makes newInstance throw NullPointerException.
        // Reflection failures are rethrown as unchecked RuntimeException.
        Class<?> claz = fieldTypeMapper.get(fieldType);
        try {
            return (Field) claz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
