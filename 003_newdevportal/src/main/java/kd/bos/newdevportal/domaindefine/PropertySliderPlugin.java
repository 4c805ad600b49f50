/*
 * Copies the three slider settings (min, max, default) between the stored editor map and the
 * form's data entity, and checks that they are ordered. restore and storage use the same three
 * keys, so a value saved by storage comes back through restore unchanged. checkData accepts any
 * field that is left empty and compares only the pairs where both sides are present.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * @describe: 滑块属性插件
 **/
public class PropertySliderPlugin extends PropertyBasePlugin {

    /**
     * 输入参数键min
     */
    private static final String MIN = "min";

    /**
     * 输入参数键max
     */
    private static final String MAX = "max";

    /**
     * 输入参数键default
     */
    private static final String DEFAULT = "default";

    /**
     * Copies the raw values without any conversion. Unlike the other property plugins, this one
     * does not run the developer check here.
     */
    @Override
    protected void restore(Map<String, Object> editor ,DynamicObject dataEntity) {
        dataEntity.set(MIN ,editor.get(MIN));
        dataEntity.set(MAX ,editor.get(MAX));
        dataEntity.set(DEFAULT ,editor.get(DEFAULT));
    }

    /**
     * Saves the values as they are held in the data entity, without checking them first.
     */
    @Override
    protected Map storage() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String ,Object> map = new HashMap(3);
        map.put(MIN ,dataEntity.get(MIN));
        map.put(MAX ,dataEntity.get(MAX));
        map.put(DEFAULT ,dataEntity.get(DEFAULT));
        return map;
    }

    @Override
    protected boolean checkData(boolean isClose) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The checks below run only for values that are non-null.
        Integer min = dataEntity.getInt(MIN);
        Integer max = dataEntity.getInt(MAX);
        Integer defaultValue = dataEntity.getInt(DEFAULT);
        // 最小值不能大于最大值
        if (null != min && null != max && min > max) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("最小值不能大于最大值。" ,"PropertySliderPlugin_0" ,"bos-devportal-new-plugin"));
            }
            return false;
        }
        // 默认值不能小于最小值
        if (null != min && null != defaultValue && defaultValue < min) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("默认值不能小于最小值。" ,"PropertySliderPlugin_1" ,"bos-devportal-new-plugin"));
            }
            return false;
        }
        // 默认值不能大于最大值
        if (null != max && null != defaultValue && defaultValue > max) {
            if (!isClose) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("默认值不能大于最大值。" ,"PropertySliderPlugin_2" ,"bos-devportal-new-plugin"));
            }
            return false;
        }
        return true;
    }

}
