/*
 * Copies a text property's maximum length and default value between the stored editor map and the
 * form's data entity, and checks that the two agree. restore also runs the developer check,
 * storage writes both keys back unchanged, and checkData rejects the values before they are saved.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 * @describe: 文本属性插件
 **/
public class PropertyTextPlugin extends PropertyBasePlugin {

    /**
     * 输入参数键length
     */
    private static final String LENGTH = "length";

    /**
     * 输入参数键default
     */
    private static final String DEFAULT = "default";

    /**
     * Copies the length and default straight from the editor map, then runs the inherited
     * developer check.
     */
    @Override
    protected void restore(Map<String, Object> editor, DynamicObject dataEntity) {
        dataEntity.set(LENGTH, editor.get(LENGTH));
        dataEntity.set(DEFAULT, editor.get(DEFAULT));
        // 校验当前开发商
        checkCurrentIsv(null);
    }

    /**
     * Writes back exactly the two keys that restore reads.
     */
    @Override
    protected Map storage() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> map = new HashMap(2);
        map.put(LENGTH, dataEntity.get(LENGTH));
        map.put(DEFAULT, dataEntity.get(DEFAULT));
        return map;
    }

    @Override
    protected boolean checkData(boolean isClose) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Integer length = dataEntity.getInt(LENGTH);
        // A length of 0 or less is rejected, and the default is not looked at.
        if (length <= 0) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("请按规范输入最大长度数值。", "PropertyTextPlugin_0", "bos-devportal-new-plugin"));
            }
            return false;
        }
        String defaultValue = dataEntity.getString(DEFAULT);
        // A blank default is always accepted. Otherwise its character count must not exceed the
        // length: for example, length 5 with default "abcdef" (6 characters) fails.
        if (!StringUtils.isBlank(defaultValue) && defaultValue.length() > length) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("缺省值长度不能大于最大长度。", "PropertyTextPlugin_1", "bos-devportal-new-plugin"));
            }
            return false;
        }
        return true;
    }


}
