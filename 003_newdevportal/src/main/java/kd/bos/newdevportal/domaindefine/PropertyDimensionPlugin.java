/*
 * Edits a size property whose default is stored as one string such as 100px. restore splits that
 * string into an integer default and a unit, and turns the units array into the px, percent, mm
 * and cboxdefault checkboxes. storage rebuilds the string from default and unit and lists the
 * checked units. updateUnitCombo limits the unit drop-down to the checked units; it runs after new
 * data is created and whenever one of those three checkboxes changes. checkData needs at least one
 * unit checked and clears the default when no unit is chosen.
 */
package kd.bos.newdevportal.domaindefine;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 尺寸属性编辑插件
 *
 */
public class PropertyDimensionPlugin extends PropertyBasePlugin {

    private static final String UNITS = "units";
    private static final String UNIT = "unit";
    private static final String DEFAULT = "default";
    private static final String CHECKBOXDEFAULT = "cboxdefault";
    private static final String MM = "mm";
    private static final String PX = "px";
    private static final String PERC = "%";
    private static final String PERCENT = "percent";
    private static final String BLANK = "";

    @Override
    protected void restore(Map<String, Object> editor, DynamicObject dataEntity) {
        String defaultSplice = (String) editor.get(DEFAULT);

        // 从 default: 100%
        if (StringUtils.isNotEmpty(defaultSplice)) {
            // Starts blank, so a string that contains none of the three units sets neither unit
            // nor default.
            String defaultValue = BLANK;
            // Units are tried in the order px, %, mm and the first one found wins; e.g. 100% sets
            // unit % and default 100.
            if (defaultSplice.contains(PX)) {
                defaultValue = defaultSplice.replace(PX, BLANK);
                dataEntity.set(UNIT, PX);
            } else if (defaultSplice.contains(PERC)) {
                defaultValue = defaultSplice.replace(PERC, BLANK);
                dataEntity.set(UNIT, PERC);
            } else if (defaultSplice.contains(MM)) {
                defaultValue = defaultSplice.replace(MM, BLANK);
                dataEntity.set(UNIT, MM);
            }

            if (StringUtils.isNotBlank(defaultValue)){
                // The remainder must parse as an integer; e.g. 12.5px leaves 12.5, and
                // Integer.valueOf throws NumberFormatException.
                dataEntity.set(DEFAULT, Integer.valueOf(defaultValue));
            }
        }

        JSONArray units = (JSONArray) editor.get(UNITS);
        if (null != units && !units.isEmpty()) {
            for (Object unit : units) {
                // A token that matches none of the four literals is compared with the localized 默认
                // text in the default branch; any other unknown token is ignored.
                switch (unit.toString()) {
                    case "px":
                        dataEntity.set(PX, true);
                        break;
                    case "%":
                        dataEntity.set(PERCENT, true);
                        break;
                    case "mm":
                        dataEntity.set(MM, true);
                        break;
                    case "默认":
                        dataEntity.set(CHECKBOXDEFAULT, true);
                        break;
                    default:
                        if (unit.toString().equals(ResManager.loadKDString("默认", "PropertyDimensionPlugin_0", "bos-devportal-new-plugin"))) {
                            dataEntity.set(CHECKBOXDEFAULT, true);
                        }
                        break;
                }
            }
        }

        checkCurrentIsv(null);
    }

    @Override
    protected Map storage() {
        DynamicObject dataEntity = getModel().getDataEntity();

        // With unit px and default 100 the string becomes 100px; a blank unit leaves it empty, and
        // then the default key is left out of the map.
        Integer defaultValue = dataEntity.getInt(DEFAULT);
        String unitValue = dataEntity.getString(UNIT);
        String defaultSplice = BLANK;
        if (!StringUtils.isBlank(unitValue)) {
            defaultSplice = defaultValue + unitValue;
        }

        // The order here is always px, %, mm, then the default marker, whatever order restore read
        // them in.
        List<String> unitList = new ArrayList<>(4);
        boolean checkboxPX = dataEntity.getBoolean(PX);
        if (checkboxPX){
            unitList.add(PX);
        }
        boolean checkboxPercent = dataEntity.getBoolean(PERCENT);
        if (checkboxPercent){
            unitList.add(PERC);
        }
        boolean checkboxMm = dataEntity.getBoolean(MM);
        if (checkboxMm){
            unitList.add(MM);
        }
        boolean checkboxDefault = dataEntity.getBoolean(CHECKBOXDEFAULT);
        if (checkboxDefault){
            // The "默认" entry is localized on save; restore matches both the literal and the
            // current locale's text.
            unitList.add(ResManager.loadKDString("默认", "PropertyDimensionPlugin_0", "bos-devportal-new-plugin"));
        }

        Map<String, Object> map = new HashMap<>(3);
        if (StringUtils.isNotEmpty(defaultSplice)) {
            map.put(DEFAULT, defaultSplice);
        }
        map.put(UNITS, unitList);

        return map;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Property names are compared ignoring case; changes to unit or default do not rebuild the
        // combo.
        if (PX.equalsIgnoreCase(name) || PERCENT.equalsIgnoreCase(name) || MM.equalsIgnoreCase(name)) {
            updateUnitCombo();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        updateUnitCombo();
    }

    private void updateUnitCombo() {
        // The casts need the three checkbox values to be non-null Booleans, since a null would
        // fail on unboxing.
        boolean pxFlag = (boolean) getModel().getValue(PX);
        boolean percentFlag = (boolean) getModel().getValue(PERCENT);
        boolean mmFlag = (boolean) getModel().getValue(MM);

        // The list is rebuilt from scratch each time, so unchecking a box removes its item; each
        // item's caption and value are the same unit text.
        List<ComboItem> comboItems = new ArrayList<>(3);
        if (pxFlag) {
            comboItems.add(new ComboItem(new LocaleString(PX), PX));
        }

        if (percentFlag) {
            comboItems.add(new ComboItem(new LocaleString(PERC), PERC));
        }

        if (mmFlag) {
            comboItems.add(new ComboItem(new LocaleString(MM), MM));
        }

        ComboEdit unit = (ComboEdit) getControl(UNIT);
        unit.setComboItems(comboItems);
    }

    @Override
    protected boolean checkData(boolean isClose) {
        boolean pxFlag = (boolean) getModel().getValue(PX);
        boolean percentFlag = (boolean) getModel().getValue(PERCENT);
        boolean mmFlag = (boolean) getModel().getValue(MM);

        // At least one of px, % or mm must be checked; the default marker alone does not count.
        if (!pxFlag && !percentFlag && !mmFlag) {
            if (!isClose){
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("请选择尺寸单位。", "PropertyDimensionPlugin_1", "bos-devportal-new-plugin"));
            }
            return false;
        }

        DynamicObject dataEntity = getModel().getDataEntity();
        String unitValue = dataEntity.getString(UNIT);
        // A blank unit clears default in the model as a side effect of the check, and the check
        // still passes.
        if (StringUtils.isBlank(unitValue)){
            getModel().setValue(DEFAULT, null);
        }

        return true;
    }

}
