/*
 * Designer property dialog for choosing the header field into which the selected entry field's
 * numeric value is summed. afterCreateNewData works only for a DecimalField or subclass. It
 * caches, by header field id, a message for each header field that another entry field already
 * sums into. It then fills the combo with type-compatible root-entity fields, each encoded as a
 * JSON map, preselects the current binding, and adds a tip. returnData rejects an empty choice or
 * a cached id, returns a SummaryToField value with SUM type, and closes. afterBindData disables
 * the combo and OK button when the property is special-locked and a binding exists.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.Tips;
import kd.bos.entity.list.SummaryType;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

public class SelectSummaryFieldPlugin extends AbstractPropertyPlugin {
    /**
     * Combo whose item values are JSON strings of the FID/FKEY/FNAME map; returnData parses the
     * chosen string back into that map.
     */
    private static final String COMBO_KEY = "amountcombo";
    private static final String FID = "fid";
    private static final String FNAME = "fname";
    private static final String FKEY = "fkey";
    /**
     * Keys of the SummaryToField value map that returnData sends to the parent page.
     */
    private static final String FIELD_ID = "FieldId";
    private static final String FIELD_KEY = "FieldKey";
    private static final String FIELD_NAME = "FieldName";
    private static final String SUM_TYPE = "SumType";
    private static final String SUMMARY_TO_FIELD = "SummaryToField";
    private static final String TYPE = "_Type_";
    /**
     * Custom show parameters copied unchanged into the returned entry so the parent knows which
     * item and property to update.
     */
    private static final String ITEM_ID = "itemId";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String VALUE = "value";
    private static final String ALIAS = "alias";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * 初始化汇总字段下拉列表及提示信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        PropertyEditHelper helper = new PropertyEditHelper();
        // Without entity metadata the dialog keeps an empty combo and shows no tip.
        if (helper.getEntityMeta(getView()) == null) {
            return;
        }
        // 当前所选字段
        EntityItem<?> curEntityItem = EntityMetadataUtil.getEntityItem(helper.getItem(getView()));
        // The instanceof test also admits the subclasses handled in getRootFieldList; any other
        // field type leaves the combo empty and skips the tip.
        if (!(curEntityItem instanceof DecimalField)) {
            return;
        }
        // 当前单据
        EntityMetadata entityMeta = EntityMetadataUtil.getEntityMetadata(helper.getEntityMeta(getView()));
        Map<String, String> summaryAmountMap = new HashMap<>();
        // 收集其他分录字段已绑定的汇总字段，添加到summaryAmountMap
        for (EntityItem<?> item : entityMeta.getItems()) {
            // 有上级的数值字段且非自身字段
            if ((item instanceof DecimalField) && !StringUtils.isBlank(item.getParentId()) && !StringUtils.equals(curEntityItem.getId(), item.getId())) {
                DecimalField field = (DecimalField) item;
                // 已指定汇总字段
                SummaryToField summaryToField = field.getSummaryToField();
                // Only bindings from fields whose parent is an EntryEntity count; a blank target
                // id is ignored.
                if (summaryToField != null && StringUtils.isNotBlank(summaryToField.getFieldId()) && entityMeta.getItemById(item.getParentId()) instanceof EntryEntity) {
                    // 被绑定的汇总字段
                    EntityItem<?> summaryAmountItem = entityMeta.getItemById(summaryToField.getFieldId());
                    if (summaryAmountItem != null) {
                        // 添加到Map中
                        summaryAmountMap.put(summaryAmountItem.getId(), String.format(ResManager.loadKDString("%1$s已被%2$s绑定映射。", "SelectSummaryFieldPlugin_1", BOS_DESIGNER_PLUGIN), summaryAmountItem.getName() + "(" + summaryAmountItem.getKey() + ")", field.getName() + "(" + field.getKey() + ")"));
                    }
                }
            }
        }
        // returnData looks the chosen id up in this page cache to stop two entry fields summing
        // into one header field.
        if (!summaryAmountMap.isEmpty()) {
            getPageCache().put(summaryAmountMap);
        }
        // 收集当前所选字段类型在rootEntity的字段
        List<DecimalField> rootFieldList = getRootFieldList(entityMeta, curEntityItem);
        if (rootFieldList.size() > 0) {
            List<ComboItem> comboItemList = new ArrayList<>(10);
            String curAmountValue = null;
            for (DecimalField amountField : rootFieldList) {
                Map<String, Object> amountMap = new HashMap<>();
                amountMap.put(FID, amountField.getId());
                amountMap.put(FKEY, amountField.getKey());
                // name 展示到combo中
                String localName = amountField.getName().getLocaleValue();
                amountMap.put(FNAME, localName);
                // The JSON string is both the combo value and the data returnData later decodes,
                // so the three keys must stay in step.
                String amountMapVal = SerializationUtils.toJsonString(amountMap);
                // 当前字段已绑定的汇总字段
                SummaryToField bindSummaryField = ((DecimalField) curEntityItem).getSummaryToField();
                // Matched by key rather than id; if several candidates share the key, the last one
                // is preselected.
                if (bindSummaryField != null && StringUtils.equals(bindSummaryField.getFieldKey(), amountField.getKey())) {
                    curAmountValue = amountMapVal;
                }
                ComboItem item = new ComboItem(new LocaleString(localName + "(" + amountField.getKey() + ")"), amountMapVal);
                comboItemList.add(item);
            }
            ComboEdit comboEdit = (ComboEdit) getControl(COMBO_KEY);
            comboEdit.setComboItems(comboItemList);
            // If the existing binding is not among the candidates, the combo is left unselected.
            if (StringUtils.isNotBlank(curAmountValue)) {
                getModel().setValue(COMBO_KEY, curAmountValue);
            }
        }
        // 单据体提示信息
        updateTitleTips(curEntityItem);
    }

    /**
     * 收集当前所选字段类型在rootEntity的字段
     */
    private List<DecimalField> getRootFieldList(EntityMetadata entityMeta, EntityItem<?> curEntityItem) {
        // Allowed header types depend on the selected field. The AmountField branch uses
        // instanceof and is tested first, so an amount field takes any AmountField or plain
        // DecimalField. An integer field takes exactly IntegerField, BigIntField or DecimalField.
        // A quantity field takes exactly DecimalField or QtyField. A plain DecimalField takes only
        // plain DecimalField. Any other type yields an empty list.
        List<DecimalField> rootFieldList = new ArrayList<>();
        for (EntityItem<?> item : entityMeta.getRootEntity().getItems()) {
            if (curEntityItem instanceof AmountField) {
                if (item instanceof AmountField || item.getClass().equals(DecimalField.class)) {
                    // The cast holds because every accepted class is DecimalField or one of the
                    // types the file treats as DecimalField subclasses.
                    rootFieldList.add((DecimalField) item);
                }
            } else if (curEntityItem instanceof IntegerField) {
                if (item.getClass().equals(IntegerField.class) || item.getClass().equals(BigIntField.class) || item.getClass().equals(DecimalField.class)) {
                    rootFieldList.add((DecimalField) item);
                }
            } else if (curEntityItem instanceof QtyField) {
                if (item.getClass().equals(DecimalField.class) || item.getClass().equals(QtyField.class)) {
                    rootFieldList.add((DecimalField) item);
                }
            } else if (curEntityItem.getClass().equals(DecimalField.class)) {
                if (item.getClass().equals(DecimalField.class)) {
                    rootFieldList.add((DecimalField) item);
                }
            }
        }
        return rootFieldList;
    }

    /**
     * 设置单据体提示信息
     */
    private void updateTitleTips(EntityItem<?> curEntityItem) {
        Label labelap = (Label) getControl("labelap");
        // A field type matched by no branch still gets a text tip, just with no content.
        Tips tips = new Tips();
        // The AmountField check uses instanceof, so amount subclasses get this text; the remaining
        // checks need the exact class.
        if (curEntityItem instanceof AmountField) {
            tips.setContent(new LocaleString(ResManager.loadKDString("单据体金额字段支持汇总至单据头金额、小数、单价字段", "SelectSummaryFieldPlugin_2", BOS_DESIGNER_PLUGIN)));
        } else if (curEntityItem.getClass().equals(IntegerField.class)) {
            tips.setContent(new LocaleString(ResManager.loadKDString("单据体整数字段支持汇总至单据头小数、整数、长整数字段", "SelectSummaryFieldPlugin_3", BOS_DESIGNER_PLUGIN)));
        } else if (curEntityItem.getClass().equals(BigIntField.class)) {
            tips.setContent(new LocaleString(ResManager.loadKDString("单据体长整数字段支持汇总至单据头小数、整数、长整数字段", "SelectSummaryFieldPlugin_4", BOS_DESIGNER_PLUGIN)));
        } else if (curEntityItem.getClass().equals(DecimalField.class)) {
            tips.setContent(new LocaleString(ResManager.loadKDString("单据体小数字段支持汇总至单据头小数字段", "SelectSummaryFieldPlugin_5", BOS_DESIGNER_PLUGIN)));
        } else if (curEntityItem.getClass().equals(QtyField.class)) {
            tips.setContent(new LocaleString(ResManager.loadKDString("单据体数量字段支持汇总至单据头数量、小数字段", "SelectSummaryFieldPlugin_6", BOS_DESIGNER_PLUGIN)));
        }
        tips.setType("text");
        labelap.addTips(tips);
    }

    /**
     * 返回值到父页面
     */
    @Override
    protected void returnData() {
        // 判断是否选择内容
        String amountMapVal = (String) getModel().getValue(COMBO_KEY);
        // A blank choice shows a 3-second notification and keeps the dialog open.
        if (StringUtils.isBlank(amountMapVal)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TipsSettingPlugin_4", BOS_DESIGNER_PLUGIN), 3000);
            return;
        }
        Map<String, Object> amountMap = SerializationUtils.fromJsonString(amountMapVal, Map.class);
        String summaryFieldId = (String) amountMap.get(FID);
        String summaryFieldKey = (String) amountMap.get(FKEY);
        String summaryFieldName = (String) amountMap.get(FNAME);
        // 是否已被其他字段绑定
        Map<String, String> summaryAmountMap = getPageCache().getAll();
        // A header field already bound by another entry field is refused with the message cached
        // in afterCreateNewData.
        if (summaryAmountMap.containsKey(summaryFieldId)) {
            getView().showTipNotification(summaryAmountMap.get(summaryFieldId), 3000);
            return;
        }
        Map<String, Object> value = new HashMap<>();
        // The type marker tells the parent to read the map as a SummaryToField; the summary type
        // is always SUM.
        value.put(TYPE, SUMMARY_TO_FIELD);
        value.put(FIELD_ID, summaryFieldId);
        value.put(FIELD_KEY, summaryFieldKey);
        value.put(FIELD_NAME, summaryFieldName);
        value.put(SUM_TYPE, SummaryType.SUM.getValue());
        List<Map<String, Object>> paras = new ArrayList<>(5);
        Map<String, Object> para = new HashMap<>(10);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        para.put(ITEM_ID, customParams.get(ITEM_ID));
        para.put(META_TYPE, customParams.get(META_TYPE));
        para.put(PROPERTY_NAME, customParams.get(PROPERTY_NAME));
        para.put(VALUE, value);
        // The display alias is the field name plus the SUM description in brackets, e.g. "Total("
        // + desc + ")".
        para.put(ALIAS, summaryFieldName + "(" + SummaryType.SUM.getDesc() + ")");
        paras.add(para);
        // Data is returned before the view closes so the parent receives it.
        getView().returnDataToParent(paras);
        getView().close();
    }

    /**
     * 汇总规则被特殊管控锁定时，禁止修改
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The field id comes from the itemId parameter; the entity id is taken from the "Id" of
        // the first map in the first element of the context list.
        String fieldId = (String) getView().getFormShowParameter().getCustomParam("itemId");
        List<Object> context = (List<Object>) getView().getFormShowParameter().getCustomParam("context");
        String entityId ="";
        // If the first context element is not a list, entityId stays blank and no lock check is
        // made.
        if (context.get(0) instanceof List){
            List<Map<String, Object>> data = (List<Map<String, Object>>) context.get(0);
            entityId = (String) data.get(0).get("Id");
        }
        if (StringUtils.isNotBlank(entityId)) {
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
            // The field is looked up in the master entity metadata; if that cannot be read, the
            // controls stay enabled.
            EntityMetadata oriEntityMetadata = (EntityMetadata) MetadataDao.readMeta(entityMetadata.getMasterId(), MetaCategory.Entity);
            if (oriEntityMetadata == null) {
                return;
            }
            EntityItem<?> item = oriEntityMetadata.getItemById(fieldId);
            if (null != item) {
                /**
                 * 判断该属性是否被锁定
                 * 若锁定了，且为特殊管控锁定，则不可配置
                 */
                ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field",
                        entityMetadata.getModelType(), fieldId, "SummaryToField");
                // Controls are disabled only when the SummaryToField property has a special lock
                // and the field already has a binding; an unbound field stays editable.
                if (ExtLockTypeEnum.speciallock.equals(lockType) && item instanceof DecimalField) {
                    DecimalField decimalField = (DecimalField) item;
                    SummaryToField summaryToField = decimalField.getSummaryToField();
                    if (summaryToField != null) {
                        getView().setEnable(Boolean.FALSE, new String[]{"amountcombo", "btnok"});
                    }
                }
            }
        }
    }
}
