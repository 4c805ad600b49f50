/*
 * Edits an integer property with min, max and default. restore and storage copy the three values
 * between the editor map and the data entity under the same keys, with no conversion. checkData
 * reads them as integers and rejects, in this order, a negative min, a min above max, and a
 * default outside the range. It returns false at the first failure and shows that tip on the
 * parent view unless isClose is set.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 整型属性编辑插件
 *
 */
public class PropertyIntegerPlugin extends PropertyBasePlugin {

    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String DEFAULT = "default";

    @Override
    protected void restore(Map<String, Object> editor, DynamicObject dataEntity) {
        dataEntity.set(MIN, editor.get(MIN));
        dataEntity.set(MAX, editor.get(MAX));
        dataEntity.set(DEFAULT, editor.get(DEFAULT));

        checkCurrentIsv(null);
    }

    @Override
    protected Map storage() {
        DynamicObject dataEntity = getModel().getDataEntity();

        // All three keys are put every time, null values included.
        Map<String, Object> map = new HashMap<>(3);
        map.put(MIN, dataEntity.get(MIN));
        map.put(MAX, dataEntity.get(MAX));
        map.put(DEFAULT, dataEntity.get(DEFAULT));

        return map;
    }

    @Override
    protected boolean checkData(boolean isClose) {
        DynamicObject dataEntity = getModel().getDataEntity();

        Integer min = dataEntity.getInt(MIN);
        Integer max = dataEntity.getInt(MAX);
        Integer defaultValue = dataEntity.getInt(DEFAULT);

        // Only negative values fail, so a min of 0 is accepted.
        if (null != min && min < 0) {
            if (!isClose){
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("最小值需大于0。", "PropertyIntegerPlugin_0", "bos-devportal-new-plugin"));
            }
            return false;
        }

        // Equal bounds pass; e.g. min 5 with max 3 fails here, while min 5 with max 5 does not.
        if (null != min && null != max && min > max) {
            if (!isClose){
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("最小值不能大于最大值。", "PropertyIntegerPlugin_1", "bos-devportal-new-plugin"));
            }
            return false;
        }

        // With min 1 and max 10, a default of 0 fails this test and a default of 11 fails the next
        // one.
        if (null != min && null != defaultValue && defaultValue < min) {
            if (!isClose){
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("默认值不能小于最小值。", "PropertyIntegerPlugin_2", "bos-devportal-new-plugin"));
            }
            return false;
        }

        if (null != max && null != defaultValue && defaultValue > max) {
            if (!isClose){
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("默认值不能大于最大值。", "PropertyIntegerPlugin_3", "bos-devportal-new-plugin"));
            }
            return false;
        }

        return true;
    }

}
