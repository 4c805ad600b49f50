/*
 * Drives a dialog that creates a new form in a business app, either by copying a parent form's
 * layout or by inheriting from it. When new data is created, it fills in the name and number from
 * the parent passed in custom params, sets the app's name, and picks a function group. The group's
 * id is kept in the page cache under "bizUnitId" and its display name in the field. Clicking the
 * group field opens a modal picker, and its close callback updates both. On OK, confirm checks
 * permission, the name, the number and the group, then in one transaction saves the form metadata
 * and links it to the group; the parent gets a result map and the dialog closes.
 */
package kd.bos.newdevportal.page;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.service.CloudAppMappingDictionary;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InheritBusinessObject2Plugin extends AbstractFormPlugin {

    private static final String OK = "ok";
    private static final String BTN_LAST = "last";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String APP = "app";
    private static final String FUN_GROUP = "fungroup";
    private static final String FORM_ID = "formid";
    private static final String MODELTYPE = "modeltype";
    private static final String BIZ_UNIT_ID = "bizUnitId";
    private static final String BIZ_UNIT = "bizunit";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_ERRORS = "errors";
    private static final String KEY_MESSAGE = "message";
    /**
     * Action id tying getFunctionUnit's picker to closedCallBack; both sides must use the same
     * value or the chosen group is ignored.
     */
    private static final String FUN_GROUP_INFO_CALL_BACK = "funGroupInfoCallBack";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    /**
     * Link entity between forms and function units; confirm deletes any row for the same form and
     * unit before inserting one, so repeated saves leave a single link.
     */
    private static final String BOS_DEPORTAL_UNITRELFORM = "bos_devportal_unitrelform";


	@Override
	public void registerListener(EventObject event) {
        // Only these three control keys reach click; a button not registered here raises no click
        // event for this plugin.
        addClickListeners(new String[]{OK, FUN_GROUP, BTN_LAST});
	}

    @Override
    public void afterCreateNewData(EventObject event) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        String  parentName = (String) showParameter.getCustomParam(NAME);
        String  parentNumber = (String) showParameter.getCustomParam(NUMBER);
        String  bizAppId = (String) showParameter.getCustomParam(APP);

        String layoutCreationMethod = (String) showParameter.getCustomParam("layoutCreationMethod");
        String formDefaultName = "";
        String formDefaultNumber = "";
        // The value "2" selects copy mode and anything else, null included, selects inherit. For
        // example, parent number "abc" becomes "abc_copy" before the ISV prefix and autoFormNumber
        // adjust it. The name gets the localized "_复制" suffix and is then checked for duplicates.
        if ("2".equals(layoutCreationMethod)) {
            formDefaultName = String.format(ResManager
                    .loadKDString("%s_复制", "InheritBusinessObject2Plugin_0", BOS_DEVPORTAL_NEW_PLUGIN), parentName);
            formDefaultNumber = parentNumber + "_copy";
            // number 转 isv 前缀
            formDefaultNumber = DevportalUtil.autoIsvNumber(formDefaultNumber);
            // formDefaultNumber追尾缀
            formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber,"_copy");
            // 校验名字重复
            formDefaultName = DevportalUtil.autoFormName(formDefaultName);

        } else {
            formDefaultName = String.format(
                    ResManager.loadKDString("%s_继承", "InheritBusinessObject2Plugin_1", BOS_DEVPORTAL_NEW_PLUGIN),
                    parentName);
            // Inherit mode mirrors the copy branch with the "_inh" suffix, so "abc" starts as
            // "abc_inh" before the same prefix and number adjustments.
            formDefaultNumber = parentNumber + "_inh";
            // number 转 isv 前缀
            formDefaultNumber = DevportalUtil.autoIsvNumber(formDefaultNumber);

            // formDefaultNumber追尾缀, 处理length
            formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber,"_inh");
            // 校验名字重复
            formDefaultName = DevportalUtil.autoFormName(formDefaultName);
        }

        getView().getModel().setValue(NAME, formDefaultName);
        getView().getModel().setValue(NUMBER, formDefaultNumber);

        // Looks up the app by the APP custom param; get(0) throws on an empty result, so the param
        // must name an existing app.
        QFilter[] qFilter = {new QFilter(ID, "=", bizAppId)};
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", NAME, qFilter);
        DynamicObject appInfo = new ArrayList<>(map.values()).get(0);
        getModel().setValue(APP, appInfo.get(NAME).toString());

        // 通过功能单元组页面选择功能单元时参数带入，直接初始化即可。
        String bizUnitId = (String) showParameter.getCustomParam(BIZ_UNIT_ID);
        // The page cache entry is what confirm reads as the unit id; the FUN_GROUP field only
        // holds the display name.
        if (StringUtils.isNotBlank(bizUnitId)) {
            String bizUnitName = DevportalUtil.getBizUnitNameById(bizAppId, bizUnitId);
            getModel().setValue(FUN_GROUP, bizUnitName);
            getView().getPageCache().put("bizUnitId", bizUnitId);
        } else {
            // 设置默认值 首页
            JSONArray array = DevportalUtil.getUnitListData(bizAppId);
            // The loop does not break, so if several units carry the localized home-page name, the
            // last one wins. If none match, the field stays blank and confirm later stops with the
            // choose-group prompt.
            for (int i = 0; i < array.size(); i++) {
                if (ResManager
                        .loadKDString("首页", "InheritBusinessObject2Plugin_2", BOS_DEVPORTAL_NEW_PLUGIN).equals(((Map<?, ?>) array.get(i)).get(NAME))) {
                    String id = (String) ((Map<?, ?>) array.get(i)).get(ID);
                    getModel().setValue(FUN_GROUP, ResManager.loadKDString("首页", "InheritBusinessObject2Plugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
                    getView().getPageCache().put("bizUnitId", id);
                }
            }
        }

    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (OK.equals(key)) {
            confirm();
        } else if (FUN_GROUP.equals(key)) {
            String bizAppId = (String) getView().getFormShowParameter().getCustomParam(APP);
            getFunctionUnit(bizAppId);
        } else if (BTN_LAST.equals(key)) {
            // The parent receives the plain string "last" instead of a result map, and then this
            // dialog closes.
            getView().returnDataToParent(BTN_LAST);
            getView().close();
        }
    }

    private void confirm() {
        String bizAppId = (String) getView().getFormShowParameter().getCustomParam(APP);

        // Permission is checked before any validation or write, so a developer outside the app's
        // list changes nothing.
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            // 提示当前开发者不在应用开发者名单中
            getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }

        ILocaleString formName = (ILocaleString) getModel().getValue(NAME);
        String formNumber = (String) getModel().getValue(NUMBER);
        // number 转 isv 前缀
        formNumber = DevportalUtil.autoIsvNumber(formNumber);
        StringBuilder errorMsg = PageBuilder.validateNameAndNumber(formNumber, formName, false);
        if (StringUtils.isNotBlank(errorMsg)) {
            getView().showTipNotification(errorMsg.toString());
            return;
        }

        String value = (String) getModel().getValue(FUN_GROUP);
        if (StringUtils.isBlank(value)) {
            getView().showTipNotification(ResManager
                    .loadKDString("请先选择功能分组。", "InheritBusinessObject2Plugin_3", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        getModel().setDataChanged(false);

        // This map feeds createBlankModel, so only the inherit branch uses it; the copy branch
        // builds metadata directly.
        Map<String, Object> map = new HashMap<>(6);
        String bizunitid = getPageCache().get("bizUnitId");
        String modelType = (String) getView().getFormShowParameter().getCustomParam(MODELTYPE);
        String parentId = (String) getView().getFormShowParameter().getCustomParam("parentId");

        map.put("bizappid", bizAppId);
        map.put("bizunitid", bizunitid);
        map.put("modelType", modelType);
        map.put("id", formNumber);
        map.put("name", formName);
        map.put("parentId", parentId);


        // 如果是单据模型的布局，就需要把entity传递进来
        String pageType = (String) getView().getFormShowParameter().getCustomParam("pageType");
        // For pageType "5" the parent form is loaded and its basedatafield entity id is passed
        // along with islayout set to true. This runs outside the try, so a missing parent surfaces
        // as an exception from confirm itself.
        if ("5".equals(pageType)) {
           DynamicObject parentFormObject =  BusinessDataServiceHelper.loadSingle(parentId,"bos_formmeta");
           DynamicObject parentEntityObject = parentFormObject.getDynamicObject("basedatafield");
           String parentEntityId = parentEntityObject.getString("id");
           map.put("entityId", parentEntityId);
           map.put("islayout", Boolean.TRUE);
        }

        Map<String, Object> message = new HashMap<>();
        Map<String, Object> save = new HashMap<>();
        String srcFormId = "";
        getModel().setDataChanged(false);
        String formId;
        // Metadata save and link rows share one transaction; markRollback in the catch undoes both
        // together.
        try (TXHandle tx = TX.required("devn_InheritBusinessObject2Plugin_btnok")) {
            // 创建单据模型
            try {
                Map<String, Object> content = new HashMap<>(16);
                // The copy branch leaves content empty, so content.get(ID) is null. formId then
                // falls back to srcFormId, which by that point holds the new metadata's id, not
                // the parent's.
                if ("2".equals(getView().getFormShowParameter().getCustomParam("layoutCreationMethod"))) {
                    srcFormId = (String) getView().getFormShowParameter().getCustomParam("parentId");
                    FormMetadata metadata = null;
                    metadata =
                            LayoutTemplateUtil.copyFormMeta(srcFormId, formNumber, formName.getLocaleValue(), bizAppId);
                    //metadata 的 srcBizObjId 需要替换成 复制的布局
                    metadata.setSrcBizObjId((String) getView().getFormShowParameter().getCustomParam(FORM_ID));
                    //保存新布局
                    MetadataWriter writer = new MetadataWriter(metadata.getModelType());
                    save = writer.save(new AbstractMetadata[]{metadata});
                    srcFormId = metadata.getId();
                } else {
                    MetaDataUtil metaDataUtil = new MetaDataUtil();
                    content = metaDataUtil.createBlankModel(map);
                    save = metaDataUtil.save(content);
                }

                // A save result whose success is false is turned into an exception so every
                // failure goes through the one catch path; a missing success entry counts as
                // success.
                if (save.get(KEY_SUCCESS) != null && !(Boolean)save.get(KEY_SUCCESS)) {
                    throw new RuntimeException();
                }
                formId = (String) content.get(ID);
                if (StringUtils.isBlank(formId)) {
                    formId = srcFormId;
                }
                // The link is replaced rather than added: rows matching this form and unit are
                // deleted before the new one is saved.
                QFilter q1 = new QFilter("form", "=", formId);
                QFilter q2 = new QFilter(BIZ_UNIT, "=", bizunitid);
                QFilter[] filters = {q1, q2};
                DeleteServiceHelper.delete(BOS_DEPORTAL_UNITRELFORM, filters);
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEPORTAL_UNITRELFORM);
                dObject.set("bizapp", bizAppId);
                dObject.set(BIZ_UNIT, bizunitid);
                dObject.set("form", formId);
                SaveServiceHelper.save(new DynamicObject[] {dObject});
            } catch (Exception ex) {
                tx.markRollback();
                message.put(KEY_SUCCESS, Boolean.FALSE);
                // The first ErrorInfo from the save result is preferred when the save reported
                // failure with errors; otherwise the exception text goes into the localized
                // create-failed message.
                if (save.get(KEY_SUCCESS) != null && !(Boolean)save.get(KEY_SUCCESS) && save.get(KEY_ERRORS) != null) {
                    message.put(KEY_MESSAGE,
                            ((ArrayList<ErrorInfo>)save.get(KEY_ERRORS)).get(0).getError());
                } else {
                    message.put(KEY_MESSAGE,
                            String.format(ResManager.loadKDString("创建失败。%s", "InheritBusinessObject2Plugin_4", BOS_DEVPORTAL_NEW_PLUGIN), ex.getMessage()));
                }
                // On failure the parent receives a map with success false and a message, and the
                // dialog closes without the success fields.
                getView().returnDataToParent(message);
                getView().close();
                return;
            }
        }
        // On success the parent gets the cloud id, app id, unit id and new form id, enough to
        // locate the created page.
        String bizcloudId = CloudAppMappingDictionary.getCloudIdBy(bizAppId);
        message.put(KEY_SUCCESS, Boolean.TRUE);
        message.put("bizcloudid", bizcloudId);
        message.put("bizappid", bizAppId);
        message.put("bizunitid", bizunitid);
        message.put("bizpageid", formId);
        getView().returnDataToParent(message);
        getView().close();
    }

    private void getFunctionUnit(String bizAppId) {
        FormShowParameter parameter = new FormShowParameter();
        // Opens the function-group picker as a modal, passing the app id; its selection comes back
        // through closedCallBack under FUN_GROUP_INFO_CALL_BACK.
        parameter.setFormId("bos_devpn_fungroup");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(APP, bizAppId);
        parameter.setCloseCallBack(new CloseCallBack(this, FUN_GROUP_INFO_CALL_BACK));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // A picker closed without a selection returns null, which leaves the current group
        // untouched.
        if (event.getReturnData() == null) {
            return;
        }
        String actionId = event.getActionId();
        if (FUN_GROUP_INFO_CALL_BACK.equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>)event.getReturnData();
            // The picker's return data must hold a "selectFunUnit" map with id and name; the id
            // goes to the cache that confirm reads.
            Map<String, Object> dataMap = (Map<String, Object>)data.get("selectFunUnit");
            String unitId = (String) dataMap.get(ID);
            String unitName = (String) dataMap.get(NAME);
            getModel().setValue(FUN_GROUP, unitName);
            getView().getPageCache().put("bizUnitId", unitId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String property = event.getProperty().getName();
        if (NUMBER.equals(property)) {
            // Only the first entry of the change set is used, which covers a single-field edit.
            String number = (String) event.getChangeSet()[0].getNewValue();
            // number 转 isv 前缀
            number = DevportalUtil.autoIsvNumber(number);
            // The rewrite is made between beginInit and endInit, so setting the prefixed number
            // does not run this handler again on its own change.
            getModel().beginInit();
            getModel().setValue(NUMBER, number);
            getModel().endInit();
        }
    }
}
