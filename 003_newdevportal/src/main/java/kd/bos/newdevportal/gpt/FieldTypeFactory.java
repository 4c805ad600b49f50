/*
 * Maps lower-case field type names to a caption and a builder for the matching metadata field. The
 * types are textedit, comboedit, basedataedit, basedataprop, decimaledit and dateedit. The static
 * map is filled once when the class loads and is only read afterwards. getDataTypeDisplay gives
 * the caption shown in the result grid. createField builds the Field for a new FieldAp, links the
 * two, and derives its column name.
 */
package kd.bos.newdevportal.gpt;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.isv.ISVService;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;

class FieldTypeFactory {

    private final static String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /**
     * One entry per type. controlApList holds the controls built so far, so a builder can refer to
     * earlier fields.
     */
    interface FieldDesc {
        String caption();
        Field<?> createField(FieldAp fieldAp, JSONObject fieldJson, List<ControlAp<?>> controlApList);
    }

    public static String getDataTypeDisplay(String type) {
        // The type is normalized with fixFieldType before the lower-case lookup.
        type = GPTMockUtil.fixFieldType(type);
        FieldDesc fieldDesc = fieldDescMap.get(type.toLowerCase());
        if (fieldDesc != null) {
            return fieldDesc.caption();
        }
        // An unknown type gives an empty caption rather than null.
        return "";
    }

    public static Field<?> createField(String type, FieldAp fieldAp, JSONObject fieldJson, List<ControlAp<?>> controlApList) {
        // Unlike getDataTypeDisplay, this only lowercases the type without normalizing it, and a
        // null type would throw here.
        FieldDesc fieldDesc = fieldDescMap.get(type.toLowerCase());
        if (fieldDesc != null) {
            Field<?> field = fieldDesc.createField(fieldAp, fieldJson, controlApList);
            // The field takes the control's id and key, and setField links the control back to the
            // field.
            field.setId(fieldAp.getId());
            field.setKey(fieldAp.getKey());
            fieldAp.setField(field);
            field.setName(fieldAp.getName());
            // Only the string "true" marks the field as required. A JSON boolean true is a
            // Boolean, so it does not match.
            field.setMustInput("true".equals(fieldJson.get("mustinput")));
            // 非默认ISV时字段名加前缀，并截断至25个字符
            String fieldName = "f" + fieldAp.getKey();
            // With ISV id kingdee or empty, key abc gives column fabc with no length limit. Any
            // other id gives fk_abc. A 30-character key would give 33 characters, cut to the first
            // 25.
            if(!"kingdee".equals(ISVService.getISVInfo().getId()) && !"".equals(ISVService.getISVInfo().getId())){
                fieldName = "fk_" + fieldAp.getKey();
                if(fieldName.length()>25)
                    fieldName = fieldName.substring(0,25);
            }
            field.setFieldName(fieldName);

            return field;
        }
        // A null return tells the caller the type is unsupported, and the caller then drops that
        // control.
        return null;
    }

    /**
     * Scans only the controls already built and returns the first match. A match is either a key
     * equal, ignoring case, to the ISV-numbered key, or a name that contains the lower-cased key.
     * It returns null when nothing matches.
     */
    private static FieldAp getBaseField(String key, List<ControlAp<?>> fieldApList) {
        for (ControlAp<?> fieldAp : fieldApList) {
            if (fieldAp.getKey().equalsIgnoreCase(DevportalUtil.autoIsvNumber(key))) {
                return (FieldAp) fieldAp;
            }
            if (fieldAp.getName().toString().contains(key.toLowerCase())) {
                return (FieldAp) fieldAp;
            }
        }
        return null;
    }

    /**
     * The keys are lower case because both lookups lowercase the type first.
     */
    private static final Map<String, FieldDesc> fieldDescMap = new HashMap<>(5);

    static {
        fieldDescMap.put("textedit", new FieldDesc() {
            @Override
            public String caption() {
                return ResManager.loadKDString("文本", "FieldTypeFactory_0", BOS_DEVPORTAL_NEW_PLUGIN);
            }

            @Override
            public Field<?> createField(FieldAp fieldAp, JSONObject fieldJson, List<ControlAp<?>> controlApList) {
                return new TextField();
            }
        });
        fieldDescMap.put("comboedit", new FieldDesc() {
            @Override
            public String caption() {
                return ResManager.loadKDString("下拉列表", "FieldTypeFactory_1", BOS_DEVPORTAL_NEW_PLUGIN);
            }

            @Override
            public Field<?> createField(FieldAp fieldAp, JSONObject fieldJson, List<ControlAp<?>> controlApList) {
                return new ComboField();
            }
        });
        fieldDescMap.put("basedataedit", new FieldDesc() {
            @Override
            public String caption() {
                return ResManager.loadKDString("基础资料", "FieldTypeFactory_2", BOS_DEVPORTAL_NEW_PLUGIN);
            }

            @Override
            public Field<?> createField(FieldAp fieldAp, JSONObject fieldJson, List<ControlAp<?>> controlApList) {
                BasedataField basedataField = new BasedataField();
                // The referenced entity id is resolved from the JSON's basedata and name values.
                basedataField.setBaseEntityId(GPTMockUtil.getBaseDataEntityId((String)fieldJson.get("basedata"), (String)fieldJson.get("name")));
                GPTMockUtil.setBaseDataField(basedataField);
                return basedataField;
            }
        });
        fieldDescMap.put("basedataprop", new FieldDesc() {
            @Override
            public String caption() {
                return ResManager.loadKDString("基础资料属性", "FieldTypeFactory_3", BOS_DEVPORTAL_NEW_PLUGIN);
            }

            @Override
            public Field<?> createField(FieldAp fieldAp, JSONObject fieldJson, List<ControlAp<?>> controlApList) {
                BasedataPropField basedataPropField = new BasedataPropField();
                // When no property key is guessed, the field is returned without a base data
                // reference. Otherwise it refers to the matching earlier control, which may be
                // null.
                String propKey = GPTMockUtil.guessProp(fieldJson);
                if (propKey != null) {
                    FieldAp refBaseData = getBaseField(propKey, controlApList);
                    GPTMockUtil.setBaseDataProp(basedataPropField, refBaseData, fieldAp.getName().toString());
                }
                return basedataPropField;
            }
        });
        fieldDescMap.put("decimaledit", new FieldDesc() {
            @Override
            public String caption() {
                return ResManager.loadKDString("数量", "FieldTypeFactory_4", BOS_DEVPORTAL_NEW_PLUGIN);
            }

            @Override
            public Field<?> createField(FieldAp fieldAp, JSONObject fieldJson, List<ControlAp<?>> controlApList) {
                DecimalField decimalField = new DecimalField();
                // The decimal scale is derived from the control by GPTMockUtil.getScale.
                decimalField.setScale(GPTMockUtil.getScale(fieldAp));
                return decimalField;
            }
        });
        fieldDescMap.put("dateedit", new FieldDesc() {
            @Override
            public String caption() {
                return ResManager.loadKDString("日期", "FieldTypeFactory_5", BOS_DEVPORTAL_NEW_PLUGIN);
            }

            @Override
            public Field<?> createField(FieldAp fieldAp, JSONObject fieldJson, List<ControlAp<?>> controlApList) {
                return new DateField();
            }
        });
    }
}
