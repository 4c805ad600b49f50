/*
 * Dialog listing script plugins in the "entryentity" grid. On creation it reads the JSON "value"
 * parameter, moves each row whose scriptnumber matches a ClassName to the top in list order, and
 * records their new indices. afterBindData then selects those rows. The "tde" button opens the
 * modal registration form "ide_register_ts_plugin". A plugin it returns is inserted at row 0,
 * filled with details loaded from "ide_pluginscript", and selected.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SelectTSPlugin extends AbstractFormPlugin {
    private static final String KEY_TDE = "tde";
    /**
     * Filled in afterCreateNewData and read in afterBindData; it stays null when no "value"
     * parameter is passed, and then nothing is preselected.
     */
    private List<Integer> selectRows = null;

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{KEY_TDE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String value = (String) this.getView().getFormShowParameter().getCustomParam("value");
        if (StringUtils.isNotBlank(value)) {
            List<Map<String, Object>> plugins = (List) SerializationUtils.fromJsonStringToList(value, Map.class);
            DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
            // Maps scriptnumber to current row index; if two rows share a number, the later row
            // wins.
            Map<String, Integer> rowIndexMap = new HashMap(entryRows.size());

            for (int i = 0; i < entryRows.size(); ++i) {
                DynamicObject row = (DynamicObject) entryRows.get(i);
                rowIndexMap.put(row.getString("scriptnumber"), i);
            }

            this.selectRows = new ArrayList(8);

            // Moving the plugins last to first leaves them at the top in list order: for [A, B], B
            // goes to row 0, then A, giving A at 0 and B at 1.
            for (int i = plugins.size() - 1; i >= 0; --i) {
                String className = (String) ((Map) plugins.get(i)).get("ClassName");
                if (StringUtils.isNotBlank(className)) {
                    // Class names with no matching row are skipped.
                    Integer rowIndex = (Integer) rowIndexMap.get(className);
                    if (rowIndex != null) {
                        this.getModel().setEntryRowTop("entryentity", new int[]{rowIndex});
                        final int moved = rowIndex;
                        // The indices are kept in step with the move: the moved row becomes 0 and
                        // rows above it shift down one. For rows [x, y, z] with z moved, z→0, x→1,
                        // y→2.
                        rowIndexMap.replaceAll((k, v) -> v == moved ? 0 : (v < moved ? v + 1 : v));
                        // Each moved row now sits among the top rows, so the selection is simply
                        // 0, 1, 2 … up to the number moved.
                        this.selectRows.add(this.selectRows.size());
                    }
                }
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.TRUE, new String[]{"vectorap"});
        if (this.selectRows != null && !this.selectRows.isEmpty()) {
            int[] rows = new int[this.selectRows.size()];

            for (int i = 0; i < this.selectRows.size(); ++i) {
                rows[i] = (Integer) this.selectRows.get(i);
            }

            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
            entryGrid.selectRows(rows, 0);
        }

    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        switch (key) {
            case KEY_TDE:
                this.gotoTDE();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            // Only a non-null result from the "tde" form is handled; closing it without data does
            // nothing.
            if (KEY_TDE.equalsIgnoreCase(e.getActionId())) {
                Map<String, Object> plugin = (Map) e.getReturnData();
                this.afterAddNewTs(plugin);
            }

        }
    }

    private void gotoTDE() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        parameter.setFormId("ide_register_ts_plugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // modelType and bizappid are passed to the registration form only when this dialog
        // received them.
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        if (modelType != null) {
            parameter.setCustomParam("modelType", modelType);
        }

        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        if (bizAppId != null) {
            parameter.setCustomParam("bizappid", bizAppId);
        }

        parameter.setCloseCallBack(new CloseCallBack(this, KEY_TDE));
        this.getView().showForm(parameter);
    }

    private void afterAddNewTs(Map<String, Object> plugin) {
        // The new row goes in at index 0, which is why every following setValue and the final
        // selection target row 0.
        this.getModel().insertEntryRow("entryentity", 0);
        this.getModel().setValue("scriptnumber", plugin.get("ClassName"), 0);
        this.getModel().setValue("description", plugin.get("Description"), 0);
        this.getModel().setValue("bizappid", plugin.get("BizAppId"), 0);
        String scriptId = (String) plugin.get("FPK");
        this.getModel().setValue("scriptid", scriptId, 0);
        // Script details are loaded only when FPK is non-blank; an empty load leaves scripttype,
        // number and scriptname unset.
        if (StringUtils.isNotBlank(scriptId)) {
            DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType("ide_pluginscript", Arrays.asList("id", "txt_scriptname", "txt_scriptnumber", "description", "cbox_script_type", "classname", "bizunitid", "bizappid"));
            DynamicObject[] scriptInfos = BusinessDataServiceHelper.load(new Object[]{scriptId}, dt);
            if (scriptInfos != null && scriptInfos.length != 0) {
                DynamicObject scriptInfo = scriptInfos[0];
                // The stored script type value is turned into a display name by
                // RegistKSPlugin.getScriptNameByIndex.
                this.getModel().setValue("scripttype", RegistKSPlugin.getScriptNameByIndex(scriptInfo.getString("cbox_script_type")), 0);
                this.getModel().setValue("number", scriptInfo.get("txt_scriptnumber"), 0);
                this.getModel().setValue("scriptname", scriptInfo.getString("txt_scriptname"), 0);
            }
        }

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.selectRows(0);
    }
}
