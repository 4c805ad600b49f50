/*
 * Edits a combo-box property. restore turns the editor's items JSON array into rows of entryentity
 * and marks the row whose id equals the editor's default. storage does the reverse: it turns each
 * row into an id/name map and collects the default row's number. checkData walks the same rows and
 * returns false at the first invalid one, showing a tip on the parent view unless isClose is set.
 * A row's number becomes the item id, so restore and storage only line up while numbers are
 * unique, which checkData enforces.
 */
package kd.bos.newdevportal.domaindefine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;

/**
 * 下拉列表属性编辑插件
 *
 */
public class PropertyComboPlugin extends PropertyBasePlugin {

    private static final String ITEMS = "items";
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String ENTRYENTITY = "entryentity";
    private static final String DEFAULT = "default";
    private static final String ISDEFAULT = "isdefault";
    private static final String COMMA = ",";

    @Override
    protected void restore(Map<String, Object> editor, DynamicObject dataEntity) {
        JSONArray list = (JSONArray) editor.get(ITEMS);

        // Rows are added only when items holds at least one element; otherwise the entry rows are
        // not touched.
        if (!CollectionUtils.isEmpty(list)) {
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(ENTRYENTITY);

            // A missing default becomes an empty string, so the equals test below never compares
            // against null; e.g. default 2 marks only the item whose id is 2.
            String defaultValue = editor.get(DEFAULT) == null ? "" : editor.get(DEFAULT).toString();
            for (int i = 0; i < list.size(); i++) {
                JSONObject jsonObject = list.getJSONObject(i);
                // Each item gets its own new row, in array order, with the item id stored as the
                // row number.
                DynamicObject newRow = entryEntity.addNew();

                newRow.set(NUMBER, jsonObject.get(ID));
                newRow.set(NAME, jsonObject.get(NAME));

                // Only the item whose id equals the stored default is marked default;
                // an item with no "id" throws here.
                if(defaultValue.equals(jsonObject.get(ID).toString())){
                    newRow.set(ISDEFAULT, true);
                }
            }
        }

        // These four control keys go to checkCurrentIsv after the rows are filled, whether or not
        // items was empty.
        String[] controls = {
                "advconbaritemap",
                "advconbaritemap1",
                "advconbaritemap2",
                "advconbaritemap3"
        };
        checkCurrentIsv(controls);
    }

    @Override
    protected Map storage() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entry = (DynamicObjectCollection) dataEntity.get(ENTRYENTITY);

        // Stays empty when the entry has no rows, so neither items nor default is written in that
        // case.
        Map<String, Object> mapRet = new HashMap<>(2);
        if (!CollectionUtils.isEmpty(entry)) {
            List<Map<String, String>> list = new ArrayList<>(entry.size());
            StringBuilder sb = new StringBuilder();

            for (DynamicObject row : entry) {
                Map<String, String> map = new HashMap<>(2);
                String number = row.getString(NUMBER);
                String name = row.getString(NAME);
                map.put(ID, number);
                map.put(NAME, name);
                list.add(map);
                // Only rows flagged isdefault add their number, so with no flagged row default is
                // stored as an empty string; checkData allows at most one flagged row.
                if (row.getBoolean(ISDEFAULT)) {
                    sb.append(number);
                }
            }

            mapRet.put(ITEMS, list);
            mapRet.put(DEFAULT, sb.toString());
        }

        return mapRet;
    }

    @Override
    protected boolean checkData(boolean isClose) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entry = (DynamicObjectCollection) dataEntity.get(ENTRYENTITY);

        // Holds the numbers seen so far, so duplicates are found in one pass over the rows.
        Set<String> numbers = new HashSet<>(16);

        if (!CollectionUtils.isEmpty(entry)) {
            boolean flag = false;
            for (DynamicObject row : entry) {
                String number = row.getString(NUMBER);
                String name = row.getString(NAME);
                boolean isDefault = row.getBoolean(ISDEFAULT);

                // A row with both fields blank gets its own message, before the duplicate test
                // runs.
                if (StringUtils.isBlank(number) && StringUtils.isBlank(name)) {
                    if (!isClose){
                        getView().getParentView().showTipNotification(
                                ResManager.loadKDString("请录入编码和名称。", "PropertyBase_6", "bos-devportal-new-plugin"));
                    }
                    return false;
                }

                // The duplicate test runs before the blank-number test, so two rows with the same
                // blank number and filled names report a duplicate on the second row, not a
                // missing number.
                boolean add = numbers.add(number);
                if (!add) {
                    if (!isClose){
                        getView().getParentView().showTipNotification(
                                ResManager.loadKDString("下拉项编码不能重复。", "PropertyComboPlugin_0", "bos-devportal-new-plugin"));
                    }
                    return false;
                }

                if (StringUtils.isBlank(number)) {
                    if (!isClose){
                        getView().getParentView().showTipNotification(
                                ResManager.loadKDString("请录入编码。", "PropertyBase_3", "bos-devportal-new-plugin"));
                    }
                    return false;
                }

                if (StringUtils.isBlank(name)) {
                    if (!isClose){
                        getView().getParentView().showTipNotification(
                                ResManager.loadKDString("请录入名称。", "PropertyBase_4", "bos-devportal-new-plugin"));
                    }
                    return false;
                }

                // flag records that a default row was already seen, so the second flagged row
                // fails.
                if (isDefault) {
                    if (flag) {
                        if (!isClose){
                            getView().getParentView().showTipNotification(
                                    ResManager.loadKDString("只能有一个缺省值。", "PropertyBase_7", "bos-devportal-new-plugin"));
                        }
                        return false;
                    }
                    flag = true;
                }
            }

            // Reached only when every row passed every check.
            return true;

        } else {
            // An empty entry fails: at least one item is required.
            if (!isClose){
                getView().getParentView()
                        .showTipNotification(
                                ResManager.loadKDString("至少录入一项数据。", "PropertyBase_5", "bos-devportal-new-plugin"));
            }
            return false;
        }
    }

}
