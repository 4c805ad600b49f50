/*
 * Backs a designer dialog that edits a fill-quantity rule action as a list of source/target
 * quantity-field pairs. afterCreateNewData reads the entity metadata passed in the "context"
 * custom parameter and offers every quantity field in both combo columns. It then rebuilds the
 * entry rows from any earlier action passed as "value". checkValidity re-reads the same "context"
 * to check each row, leaving the first failure message in the page cache under closeFailed.
 * beforeClosed and checkConfig both gate on that check, and beforeClosed and getOutConfig emit the
 * rows through getExpression as an "Expression" JSON array of UnitConvertDTO.
 */
package kd.bos.designer.property.formruleactiontypes;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.UnitConvertDTO;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.rule.FillQtyAction;
import kd.bos.metadata.entity.rule.IBizRuleEditor;

public class FillQtyPlugin extends AbstractFormPlugin implements IBizRuleEditor {
    /**
     * These keys name both the combo controls and the entry-row properties that hold the chosen
     * field keys.
     */
    private static final String KEY_SRCQTY_FIELD = "srcqty";
    private static final String KEY_DISTQTY_FIELD = "distqty";
    private static final String KEY_ENTITY = "entryentity";
    private static final String CONTEXT = "context";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Page-cache key for the localized message of the first invalid row; it is reset to null once
     * a close passes validation.
     */
    private static final String CLOSE_FAILED = "closeFailed";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both "context" and "metaType" must be present; otherwise only a tip is shown and the
        // combos stay without items.
        if ((getView().getFormShowParameter().getCustomParams().get(CONTEXT) == null) || (getView().getFormShowParameter().getCustomParams().get("metaType") == null)) {
            getView().showTipNotification(ResManager.loadKDString("数据为空,请重试", "FillQtyPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
        List<Map<String, Object>> contextEntitymeata = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(contextEntitymeata);
        // Fields from every entity are flattened into one list, labelled by field name with the
        // field key as value. Either side may pick any quantity field, and the same-entity rule is
        // enforced later in checkValidity.
        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
        List<ComboItem> allQtyFields = new ArrayList<>();
        for (Entity<?, ?> entity : entitys) {
            List<ComboItem> qtyFields = entity.getItems().stream().filter(item -> item instanceof QtyField).map(qtyField -> new ComboItem(((QtyField) qtyField).getName(), qtyField.getKey())).collect(Collectors.toList());
            allQtyFields.addAll(qtyFields);
        }
        ComboEdit srcqty = (ComboEdit) this.getView().getControl(KEY_SRCQTY_FIELD);
        srcqty.setComboItems(allQtyFields);
        ComboEdit distqty = (ComboEdit) this.getView().getControl(KEY_DISTQTY_FIELD);
        distqty.setComboItems(allQtyFields);
        // "value" is the JSON of a FillQtyAction whose expression is itself a JSON array string,
        // so it is parsed twice.
        String value = (String) getView().getFormShowParameter().getCustomParam("value");
        if (StringUtils.isNotBlank(value)) {
            FillQtyAction fillQtyActionMeta = JSON.parseObject(value, FillQtyAction.class);
            String expression = fillQtyActionMeta.getExpression();
            if (StringUtils.isNotBlank(expression)) {
                List<UnitConvertDTO> unitConvertDTOs = JSON.parseArray(expression, UnitConvertDTO.class);
                if ((unitConvertDTOs != null) && (unitConvertDTOs.size() > 0)) {
                    // All rows are created before filling, so row i receives DTO i; for example,
                    // two DTOs fill rows 0 and 1.
                    this.getModel().batchCreateNewEntryRow(KEY_ENTITY, unitConvertDTOs.size());
                    for (int i = 0; i < unitConvertDTOs.size(); i++) {
                        UnitConvertDTO unitConvertDTO = unitConvertDTOs.get(i);
                        this.getModel().setValue(KEY_DISTQTY_FIELD, unitConvertDTO.getDistQtyField(), i);
                        this.getModel().setValue(KEY_SRCQTY_FIELD, unitConvertDTO.getSrcQtyField(), i);
                    }
                }
            }
        }
    }

    @Override // kd.bos.form.plugin.AbstractFormPlugin
    public void beforeClosed(BeforeClosedEvent event) {
        // An invalid row cancels the close, and the reason stays in the page cache under
        // closeFailed.
        if (!this.checkValidity()){
            event.setCancel(true);
            return;
        }
        this.getPageCache().put(CLOSE_FAILED, null);
        DynamicObjectCollection col = this.getModel().getEntryEntity(KEY_ENTITY);
        // With no rows the dialog closes without returning anything to the parent.
        if ((col == null) || col.isEmpty()){
            return;
        }
        // Uses the same "Expression" key that getOutConfig writes.
        Map<String, Object> map = new HashMap<>();
        map.put("Expression", getExpression());
        this.getView().returnDataToParent(map);
    }

    /**
     * 校验当前数据的合法性
     * 1. 原数量和目标数量不能为空
     * 2. 原数量和目标数量不能相同
     * 3. 原数量和目标数量必须在同一个实体上
     */
    private boolean checkValidity() {
        // The main entity type is rebuilt from "context" so each chosen key can be mapped to the
        // entity that owns it.
        List<Map<String, Object>> contextEntitymeata = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(contextEntitymeata);

        MainEntityType dt = entityMetadata.buildDataEntityType();
        Map<String, IDataEntityProperty> allFields = dt.getAllFields();

        int rows = getModel().getEntryRowCount(KEY_ENTITY);
        // Rows are checked in order and checking stops at the first failure. The message shows a
        // 1-based row number, so index 2 is reported as row 3.
        for (int i = 0; i < rows; i++) {
            String distQty = (String) getModel().getValue(KEY_DISTQTY_FIELD, i);
            String srcQty = (String) getModel().getValue(KEY_SRCQTY_FIELD, i);
            if (StringUtils.isBlank(distQty) || StringUtils.isBlank(srcQty)){
                getPageCache().put(CLOSE_FAILED, String.format(ResManager.loadKDString("在第%d行中，原数量和目标数量都不能为空值。", "FillQtyPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]), i + 1));
                return false;
            }
            if (StringUtils.equals(distQty, srcQty)){
                getPageCache().put(CLOSE_FAILED, String.format(ResManager.loadKDString("在第%d行中，原数量和目标数量不能相同。", "FillQtyPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]), i + 1));
                return false;
            }
            // Fields owned by different entities fail here, for example a header quantity paired
            // with an entry quantity.
            if (!Objects.equals(allFields.get(distQty).getParent().getName(), allFields.get(srcQty).getParent().getName())){
                getPageCache().put(CLOSE_FAILED, String.format(ResManager.loadKDString("在第%d行中，原数量和目标数量不在同一个实体上，不能换算。", "FillQtyPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]), i + 1));
                return false;
            }
        }
        return true;
    }

    @Override
    public String getOutConfig() {
        // The expression is a JSON string placed inside another JSON object, so consumers decode
        // it twice.
        Map<String, Object> map = new HashMap<>();
        map.put("Expression", getExpression());
        return SerializationUtils.toJsonString(map);
    }

    public boolean checkConfig() {
        // The dialog is not cancelled here; a failure only leaves its message in the page cache.
        if (!this.checkValidity()){
            return false;
        }
        DynamicObjectCollection col = this.getModel().getEntryEntity(KEY_ENTITY);
        // Passes only when the rows are valid and there is at least one pair of quantity fields.
        return (col != null) && !col.isEmpty();
    }

    private String getExpression() {
        // One DTO is built per entry row in row order, and empty cells give null fields. With no
        // rows the result is "[]".
        List<UnitConvertDTO> unitConvertDTOs = new ArrayList<>();
        for (DynamicObject entryMap : this.getModel().getEntryEntity(KEY_ENTITY)) {
            UnitConvertDTO unitConvertDTO = new UnitConvertDTO();
            unitConvertDTO.setSrcQtyField((String) entryMap.get(KEY_SRCQTY_FIELD));
            unitConvertDTO.setDistQtyField((String) entryMap.get(KEY_DISTQTY_FIELD));
            unitConvertDTOs.add(unitConvertDTO);
        }
        return JSON.toJSONString(unitConvertDTOs);
    }
}
