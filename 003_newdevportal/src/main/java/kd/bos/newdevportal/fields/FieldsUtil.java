/*
 * Matches a property against a requested field type by comparing its runtime class's simple name;
 * a blank type matches everything.
 */
package kd.bos.newdevportal.fields;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;

public class FieldsUtil {

    public static boolean matchFieldType(IDataEntityProperty property, String fieldType) {
        if (StringUtils.isBlank(fieldType)) {
            return true;
        }
        return property.getClass().getSimpleName().equals(fieldType);
    }

}
