/*
 * Maps a property editing form id to a new alias converter on every call. Unknown or null ids give
 * null, so callers must check the result before converting.
 */
package kd.bos.designer.property.alias;

/**
 * 属性别名转换器工厂：按属性编辑界面的标识取得该属性的别名转换器，没有对应的转换器时为 null
 */
public class PropertyConverterFactory {

    private PropertyConverterFactory() {
    }

    public static IPropertyConverter create(String formId) {
        if (formId == null) {
            return null;
        }
        // Matching ignores case, and both org relation forms share one converter type.
        switch (formId.toLowerCase()) {
            case "businesscontroleditplugin":
                return new BusinessControlConvert();
            case "batchfeatureseditplugin":
                return new FeaturesConverter();
            case "multioperationselectplugin":
                return new NetCtrlOperationConverter();
            case "statuslistplugin":
                return new StatusListPropertyConverter();
            case "orgrelationconfigplugin":
            case "orgrelationcnflistplugin":
                return new OrgRelationPropertyConverter();
            default:
                return null;
        }
    }
}
