/*
 * Runs a dialog that picks an entity's four default layouts: PC form, PC list, mobile form and
 * mobile list. Each has a display field named by its key and a companion field with "id" appended,
 * which holds the layout number. On new data it parses the "value" JSON map of key to number,
 * looks those numbers up in designer metadata for the entity's master id and fills both fields.
 * Clicking a display field opens the layout selector as a modal, whose returned data fills that
 * pair through the close callback. OK serializes the four companion values and either returns them
 * to the parent or, when the tag is "mxfl_defaultLayout", saves them straight into the entity
 * metadata.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.logback.LogbackFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.dao.designer.DesignerMetaDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;

public class DefaultPageSettingPlugin extends AbstractFormPlugin implements ClickListener{

    // PC表单
    private static final String PC_BILL = "pcbill";
    // PC列表
    private static final String PC_LIST = "pclist";
    // 移动表单
    private static final String MOBILE_BILL = "mbbill";
    // 移动列表
    private static final String MOBILE_LIST = "mblist";
    // 单据ID
    private static final String ITEMID = "itemId";

    private static final String DEFAULTPAGESETTINGPLUGIN = "DefaultPageSettingPlugin";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final String VALUE = "value";
    // 模板类型
    private static final String MODEL_TYPE = "ModelType";
    // 基础实体
    private static final String BASEENTITYID = "BaseEntityId";
    // 确定
    private static final String BTN_OK = "btnok";

    private static final String KEY_NUMBER = "number";

    private static final String KEY_NAME = "name";

    private Log logger = LogbackFactory.getLog(DefaultPageSettingPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The four display fields are registered for clicks alongside OK, so clicking one opens
        // the selector instead of accepting typed input.
        this.addClickListeners(PC_BILL,PC_LIST,MOBILE_BILL,MOBILE_LIST,BTN_OK);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes to the companion id fields are ignored here, so clearing one below does not loop
        // back into this handler.
        if(e.getProperty().getName().endsWith("id")){
            return;
        }
        if(e.getChangeSet().length > 0) {
            for (ChangeData changeData : e.getChangeSet()) {
                // Emptying a display field also empties its companion, so OK does not return a
                // layout the user removed. For example, clearing pclist sets pclistid to "".
                if ("".equals(changeData.getNewValue())){
                    getModel().setValue(e.getProperty().getName() + "id", "");
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, String > valJson = new HashMap<>();
        Object value = getView().getFormShowParameter().getCustomParams().get(VALUE);
        // With no value, or an empty one, the fields stay blank.
        if (value == null || StringUtils.isEmpty(value.toString())){
            return;
        }
        try {
            // A value that does not parse as JSON is logged as a warning and leaves the fields
            // blank.
            valJson = SerializationUtils.fromJsonString(value.toString(), Map.class);
        }catch (Exception ex){
            logger.warn("获取默认值配置报错",ex.getMessage());
            return;
        }
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ITEMID);
        String masterId = MetadataDao.getMasterId(entityId);
        // Layouts are matched by number among those whose basedatafield is the master id of the
        // entity in itemId.
        QFilter[] qFilters = {new QFilter(KEY_NUMBER,"in",valJson.values().toArray() ), new QFilter("basedatafield","=",masterId)};
        DynamicObject[] formDesignMeta = new DesignerMetaDao().getFormDesignMeta("id,name,number",qFilters);
        /**
         * key:number->字符串值
         * value: {
         *    value: number,
         *    id: id,
         *    name: name
         * }
         */
        Map<String, Map<String, Object>> resultMap = new HashMap<>(1);
        for (DynamicObject rs : formDesignMeta) {
            Map<String, Object> map = new HashMap<>();
            map.put(VALUE, rs.getString(KEY_NUMBER));
            map.put("id", rs.getString("id"));
            map.put(KEY_NAME, rs.getString(KEY_NAME));

            resultMap.put(rs.getString(KEY_NUMBER), map);
        }

        // k is the field key such as "pclist", and v is the layout number stored for it.
        valJson.forEach((k,v) -> {
            if (resultMap.containsKey(v)) {
                this.setValue(k,resultMap.get(v));
            }
        });
    }

    /**
     * Writes the display text as name, "-", layout-kind title, then the number in brackets, and
     * puts the number, not the id, into the companion field. For example, name "Order" and number
     * "ord_list" under pclist give "Order-" + the PC list title + "(ord_list)".
     */
    private void setValue(String key ,Map<String, Object> data){
        IDataModel model = getModel();
        // Starts from the PC form title, which is kept for any key other than the four known ones.
        String title = ResManager.loadKDString("PC表单", "DefaultPageSettingPlugin_5", BOS_DESIGNER_PLUGIN);
        switch(key){
            case PC_BILL:
                title = ResManager.loadKDString("PC表单", "DefaultPageSettingPlugin_5", BOS_DESIGNER_PLUGIN);
                break;
            case PC_LIST:
                title = ResManager.loadKDString("PC列表", "DefaultPageSettingPlugin_6", BOS_DESIGNER_PLUGIN);
                break;
            case MOBILE_BILL:
                title = ResManager.loadKDString("移动表单", "DefaultPageSettingPlugin_7", BOS_DESIGNER_PLUGIN);
                break;
            case MOBILE_LIST:
                title = ResManager.loadKDString("移动列表", "DefaultPageSettingPlugin_8", BOS_DESIGNER_PLUGIN);
                break;
            default:
        }
        model.setValue(key, data.get(KEY_NAME) + "-" + title + "("+data.get(VALUE)+")");
        model.setValue(key + "id", data.get(VALUE));
    }

    private void showPageSelectForm(String tips, String type, String entityId) {
        // PC layouts use the modelType passed to this dialog, mobile layouts always use
        // MobileBillFormModel, and any other type keeps BillFormModel.
        String modeltype = "BillFormModel";
        switch(type){
            case PC_BILL:
            case PC_LIST:
                modeltype = this.getView().getFormShowParameter().getCustomParam("modelType").toString();
                break;
            case MOBILE_BILL:
            case MOBILE_LIST:
                modeltype = "MobileBillFormModel";
                break;
            default:
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(tips);
        showParameter.setFormId("ide_linklayout");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        HashMap<String, Object> context = new HashMap<>();
        // The selector is scoped by the entity's master id, the same id used for the initial
        // lookup.
        String masterId = MetadataDao.getMasterId(entityId);
        context.put(BASEENTITYID, masterId);
        context.put("ModelType", modeltype);
        showParameter.setCustomParam("context", context);
        // The action id is the clicked field key, so closedCallBack knows which display and
        // companion pair to fill.
        showParameter.setCloseCallBack(new CloseCallBack(this,type));
        this.getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ITEMID);
        String key = ((Control)evt.getSource()).getKey();
        if(PC_BILL.equalsIgnoreCase(key)){
            showPageSelectForm(ResManager.loadKDString("选择PC表单布局", "DefaultPageSettingPlugin_1", BOS_DESIGNER_PLUGIN) ,key, entityId);
        }else if(PC_LIST.equalsIgnoreCase(key)){
            showPageSelectForm(ResManager.loadKDString("选择PC列表布局", "DefaultPageSettingPlugin_2", BOS_DESIGNER_PLUGIN), key, entityId);
        }else if(MOBILE_BILL.equalsIgnoreCase(key)){
            showPageSelectForm(ResManager.loadKDString("选择移动表单布局", "DefaultPageSettingPlugin_3", BOS_DESIGNER_PLUGIN) , key, entityId);
        }else if(MOBILE_LIST.equalsIgnoreCase(key)){
            showPageSelectForm(ResManager.loadKDString("选择移动列表布局", "DefaultPageSettingPlugin_4", BOS_DESIGNER_PLUGIN) , key, entityId);
        }else if(BTN_OK.equalsIgnoreCase(key)){
            closeAndReturn();
        }
    }

    /**
     * Reads only the companion fields, so the result holds layout numbers; a pair never filled
     * gives null for its key.
     */
    private void closeAndReturn() {
        String pcbillId = (String) getModel().getValue("pcbillid");
        String pclistd = (String) getModel().getValue("pclistid");
        String mobileId = (String) getModel().getValue("mbbillid");
        String mobileListId = (String) getModel().getValue("mblistid");
        Map<String, Object> pageSetting = new HashMap<>();
        pageSetting.put(PC_BILL, pcbillId);
        pageSetting.put(PC_LIST, pclistd);
        pageSetting.put(MOBILE_BILL, mobileId);
        pageSetting.put(MOBILE_LIST, mobileListId);
        Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
        String entityId = (String) customParams.get(ITEMID);
        // 直接存值 json格式：none或数据
        String value = SerializationUtils.toJsonString(pageSetting);
        Map<String, Object> para = new HashMap<>(16);
        para.put(ITEMID, entityId);
        para.put("metaType", customParams.get("metaType"));
        para.put("propertyName", customParams.get("propertyName"));
        para.put(VALUE,value);

        String tag = (String)customParams.get("tag");
        // On this tag the setting is saved directly and nothing is returned to the parent; the
        // dialog closes only if the save succeeds.
        if ("mxfl_defaultLayout".equals(tag)){
            saveDefaultLayout(entityId,value);
            return;
        }

        getView().returnDataToParent(para);
        getView().close();
    }

    /**
     * 直接保存实体的默认页面设置
     */
    private void saveDefaultLayout(String entityId,String value){
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        BillEntity  billRootEntity = (BillEntity) entityMetadata.getRootEntity();
        billRootEntity.setDefaultPageSetting(value);
        MetadataWriter writer = new MetadataWriter(entityMetadata.getModelType());
        Map<String, Object> saveInfo = writer.save(new AbstractMetadata[] {entityMetadata});
        if((Boolean) saveInfo.get("success")){
            getView().showSuccessNotification(saveInfo.get("message").toString());
            getView().close();
        }else{
            getView().showErrorNotification(saveInfo.get("message").toString());
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Null return data means the selector closed without a choice, so the current values stay.
        if(event.getReturnData() == null){
            return;
        }
        String callBackID = event.getActionId();
        this.getModel();
        // The selector's result is passed as-is to setValue, which reads its "name" and "value"
        // entries for the field keyed by the action id.
        HashMap rt = (HashMap) event.getReturnData();
        this.setValue(callBackID,rt);
    }

}
