/*
 * Edits a dynamic combo property defined by element codes and a lookup scope. restore joins the
 * editor's types array into one comma-separated string and sets scope with it. storage splits that
 * string back into a list. checkData requires both fields and matches the codes string against a
 * pattern of letters, digits, underscores and commas. It stops at the first failure and shows that
 * tip on the parent view unless isClose is set.
 */
package kd.bos.newdevportal.domaindefine;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 实体动态下拉列表属性编辑插件
 *
 */
public class PropertyEComboPlugin extends PropertyBasePlugin {

    private static final String SCOPE = "scope";
    private static final String TYPES = "types";


    @Override
    protected void restore(Map<String, Object> editor, DynamicObject dataEntity) {
        JSONArray types = (JSONArray) editor.get(TYPES);
        // scope is restored only when types has at least one element, so an empty types array
        // leaves both fields untouched.
        if (null != types && types.size() > 0){
            // string类型，多个逗号分隔
            StringBuilder sbd = new StringBuilder();
            for (Object type : types) {
                // Every element gets a trailing comma; e.g. [a, b] becomes a,b, with a comma at
                // the end.
                sbd.append(type).append(",");
            }
            dataEntity.set(TYPES, sbd.toString());
            dataEntity.set(SCOPE, editor.get(SCOPE));
        }

        checkCurrentIsv(null);
    }

    @Override
    protected Map storage() {
        Map<String, Object> map = new HashMap<>(16);

        DynamicObject dataEntity = getModel().getDataEntity();
        String types = dataEntity.getString(TYPES);
        // String.split drops trailing empty strings, so a,b, comes back as [a, b], matching what
        // restore joined.
        String[] split = types.split(",");
        // Arrays.asList returns a fixed-size list backed by the split array.
        List<String> typeList = Arrays.asList(split);

        map.put(TYPES, typeList);
        map.put(SCOPE, dataEntity.getString(SCOPE));

        return map;
    }

    @Override
    protected boolean checkData(boolean isClose) {
        DynamicObject dataEntity = getModel().getDataEntity();
        String types = dataEntity.getString(TYPES);
        String scope = dataEntity.getString(SCOPE);

        if (StringUtils.isBlank(types)) {
            if (!isClose){
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("请输入元素编码。", "PropertyEComboPlugin_0", "bos-devportal-new-plugin"));
            }
            return false;
        }

        if (StringUtils.isBlank(scope)) {
            if (!isClose){
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("请输入查找范围。", "PropertyEComboPlugin_1", "bos-devportal-new-plugin"));
            }
            return false;
        }

        // The first character must be a letter, digit or comma, and later ones may also be
        // underscores; e.g. a_b,c passes while _a fails.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9,]+[a-zA-Z0-9_,]*$");
        if (!pattern.matcher(types).matches()){
            if (!isClose){
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("元素编码格式不正确。元素编码由大小写字母、数字及下划线构成，多个编码之间用英文逗号拼接。", "PropertyEComboPlugin_2", "bos-devportal-new-plugin"));
            }
            return false;
        }

        return true;
    }

}
