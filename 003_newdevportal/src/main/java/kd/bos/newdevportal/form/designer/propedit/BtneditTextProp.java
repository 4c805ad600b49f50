package kd.bos.newdevportal.form.designer.propedit;

import kd.bos.entity.property.TextProp;

/**
 * 按钮编辑属性（btnedit）在属性页上的字段属性：文本字段，点击按钮打开属性的编辑页面
 */
public class BtneditTextProp extends TextProp {
}
