/*
 * Builds the list of special properties the designer locks for extensions from a comma-separated
 * JVM system property.
 */
package kd.bos.devportal.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设计器公共方法。
 */
public class DesignerUtils {

    /** 扩展时不可修改的字段特殊属性（逗号分隔）的系统参数 */
    public static final String SPECIAL_PROPS = "devportal.specialprops";

    private DesignerUtils() {
    }

    /**
     * 取表单中字段不可扩展的特殊属性，交给设计器锁定。
     *
     * @param formId 表单（实体）id
     * @return {id: 表单id, props: [属性名]}
     */
    public static Map<String, Object> getSpecialPropsExtensible(String formId) {
        Map<String, Object> result = new HashMap<>(2);
        List<String> props = new ArrayList<>();
        // An absent property gives "" and so an empty list; a value " a, ,b" splits into " a", " "
        // and "b" and yields [a, b] after trimming and skipping blanks.
        String config = System.getProperty(SPECIAL_PROPS, "");
        for (String prop : config.split(",")) {
            if (!prop.trim().isEmpty()) {
                props.add(prop.trim());
            }
        }
        // The same list is returned whatever formId is passed; the id is only echoed back.
        result.put("id", formId);
        result.put("props", props);
        return result;
    }
}
