package kd.bos.designer.property.alias;

/**
 * 属性别名转换器：设计器取属性别名时，按属性编辑界面取得转换器，把属性值转换为属性栏中显示的文字
 */
public interface IPropertyConverter {

    /**
     * 设计器上下文（设计中的元素）和属性所在元素的标识
     */
    default void setContext(Object context, String itemId) {
    }

    /**
     * 所设计元数据的模型类型
     */
    default void setModelType(String modelType) {
    }

    /**
     * @param value 属性值
     * @return 显示的别名
     */
    Object convert(Object value);
}
