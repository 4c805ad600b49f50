/*
 * Edits a decimal property with optional min, max and default values. restore copies the three
 * editor values onto the data entity unchanged, and storage copies them back into a map under the
 * same keys, so saving and loading need no conversion. checkData reads them as BigDecimal and
 * rejects a min above max or a default outside the range. It stops at the first failure and shows
 * that tip on the parent view unless isClose is set.
 */
package kd.bos.newdevportal.domaindefine;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 小数属性编辑插件
 *
 */
public class PropertyDecimalPlugin extends PropertyBasePlugin {

    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String DEFAULT = "default";

    @Override
    protected void restore(Map<String, Object> editor, DynamicObject dataEntity) {
        dataEntity.set(MIN, editor.get(MIN));
        dataEntity.set(MAX, editor.get(MAX));
        dataEntity.set(DEFAULT, editor.get(DEFAULT));

        // checkCurrentIsv is called with null, after the three values are set.
        checkCurrentIsv(null);
    }

    @Override
    protected Map storage() {
        DynamicObject dataEntity = getModel().getDataEntity();

        Object min = dataEntity.get(MIN);
        Object max = dataEntity.get(MAX);
        Object defaultValue = dataEntity.get(DEFAULT);

        // Values are put even when null, so the map always holds all three keys.
        Map<String, Object> map = new HashMap<>(2);
        map.put(MIN, min);
        map.put(MAX, max);
        map.put(DEFAULT, defaultValue);

        return map;
    }

    @Override
    protected boolean checkData(boolean isClose) {
        DynamicObject dataEntity = getModel().getDataEntity();

        BigDecimal min = dataEntity.getBigDecimal(MIN);
        BigDecimal max = dataEntity.getBigDecimal(MAX);
        BigDecimal defaultValue = dataEntity.getBigDecimal(DEFAULT);

        // 不能大于，可以等于
        if (null != min && null != max && min.compareTo(max) > 0) {
            if (!isClose){
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("最小值不能大于最大值。", "PropertyDecimalPlugin_0", "bos-devportal-new-plugin"));
            }
            return false;
        }

        // Each bound test is skipped when either side is null, so an unset min or max leaves that
        // side of the range open.
        if (null != min && null != defaultValue && defaultValue.compareTo(min) < 0) {
            if (!isClose){
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("默认值不能小于最小值。", "PropertyDecimalPlugin_1", "bos-devportal-new-plugin"));
            }
            return false;
        }

        if (null != max && null != defaultValue && defaultValue.compareTo(max) > 0) {
            if (!isClose){
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("默认值不能大于最大值。", "PropertyDecimalPlugin_2", "bos-devportal-new-plugin"));
            }
            return false;
        }

        return true;
    }

}
