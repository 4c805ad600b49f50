/*
 * Applies one display property from GPT JSON to a set of form fields. The caller first fills
 * getFieldIdList, then calls parseProperty to pick the property name and value. Only if that
 * returns true does it call build, which sends one setProperty request per field to the designer;
 * on false, getErrorInfo supplies the message.
 */
package kd.bos.newdevportal.gpt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.FormDesigner;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

class GPTFieldPropertyBuilder {

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    private static final Log logger = LogFactory.getLog(GPTFieldPropertyBuilder.class);

    private final List<FieldAp> fieldIdList = new ArrayList<>(16);
    /**
     * A single value and property name are shared by all fields in build, and only the last
     * matching JSON key survives.
     */
    private Object value;
    private String propName;

    private String errorInfo;

    public Object getValue() {
        return value;
    }

    public String getPropName() {
        return propName;
    }

    public List<FieldAp> getFieldIdList() {
        return fieldIdList;
    }

    // 匹配到属性返回true，否则false
    public boolean parseProperty(JSONObject jsonObject) {
        // Keys are checked in a fixed order: fieldbackcolor, fieldtextcolor, fieldforecolor,
        // fontsize, fontweight. Each hit overwrites the previous one, so
        // {"fontsize":"14","fontweight":"bold"} ends as FontWeight = "bold".
        String value = jsonObject.getString("fieldbackcolor");
        boolean result = false;
        if (value != null) {
            this.value = value;
            this.propName = "BackColor";
            result = true;
        }
        value = jsonObject.getString("fieldtextcolor");
        if (value != null) {
            this.value = value;
            this.propName = "ForeColor";
            result = true;
        }
        // 兼容前者写法
        value = jsonObject.getString("fieldforecolor");
        if (value != null) {
            this.value = value;
            this.propName = "ForeColor";
            result = true;
        }
        //字体大小
        value = jsonObject.getString("fontsize");
        if (value != null) {
            // "default" becomes an empty string and is stored as is, and "14" is stored as Integer
            // 14. "abc" aborts parsing with an error message, even if a color key matched earlier.
            value = (String) normalValue(value);
            if(StringUtils.isNotBlank(value)){
                try {
                    this.value = Integer.valueOf(value);
                }catch (NumberFormatException ignore){
                    logger.warn("error integer value {}",value);
                    errorInfo = ResManager.loadKDString("字体值应为整数值。", "GPTFieldPropertyBuilder_0", BOS_DEVPORTAL_NEW_PLUGIN);
                    return false;
                }
            }else{
                this.value = value;
            }
            this.propName = "FontSize";
            result = true;
        }
        //字体粗细
        value = jsonObject.getString("fontweight");
        if (value != null) {
            this.value = value;
            this.propName = "FontWeight";
            result = true;
        }

        // Normalization runs last over whichever value won, so a color or weight of "Default" also
        // becomes "".
        this.value = normalValue(this.value);
        return result;
    }

    /**
     * 默认重置为空
     */
    private Object normalValue(Object value){
        if(value != null && "default".equalsIgnoreCase(value.toString())){
            return "";
        }
        return value;
    }

    public void build(FormDesigner formDesigner) {
        for (FieldAp fieldAp : fieldIdList) {
            Map<String, Object> param = new HashMap<>(16);
            param.put("itemId", fieldAp.getId());
            param.put("propertyName", normalizeProp(fieldAp,this.propName));
            param.put("metaType", "formmeta");
            param.put("value", value);
            formDesigner.setProperty(param);
        }
    }

    private String normalizeProp(FieldAp fieldAp, String propName){
        if("BackColor".equals(propName)){
            // Background color is set as BackColor on entry fields and as FieldBackColor on other
            // fields; other property names pass through unchanged.
            return (fieldAp instanceof EntryFieldAp ? "BackColor" : "FieldBackColor");
        }
        return propName;
    }

    public String getErrorInfo(){
        // errorInfo is only set by a non-integer font size, so every other failure gets the
        // generic localized message.
        if(StringUtils.isBlank(errorInfo)){
            return ResManager.loadKDString("请指定属性信息。", "GPTFieldPropertyBuilder_1", BOS_DEVPORTAL_NEW_PLUGIN);
        }
        return this.errorInfo;
    }

}
