/*
 * Drives a modal dialog that creates a new page from a business template chosen by the opener.
 * afterCreateNewData pre-fills the app and function group from the opener's parameters. Picking an
 * app resets the group and may preselect one, and clicking the group field opens a picker whose
 * callback fills the group in. The group's id lives in the page cache under bizFunUnitId while the
 * fungroup field shows only its name, so both must be updated together. On OK the input is
 * validated, the page is built or a mobile form is copied, and the new ids go back to the parent
 * before the dialog closes.
 */
package kd.bos.newdevportal.page;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 通过业务模板创建页面
 *
 */
public class ThroughBusinessTemplateCreatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String BTN_OK = "ok";
    private static final String BTN_LAST = "last";
    private static final String ID = "id";
    private static final String APP = "app";
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String FUN_GROUP = "fungroup";
    private static final String MODEL_TYPE = "modeltype";
    // 判断终端
    private static final String PC_OR_MOBILE = "pcOrMobile";

    //判断终端按钮
    private static final String BTN_MOBILE = "mobile";

    private static final String BIZ_APP_ID = "bizAppId";

    private static final String BIZ_UNIT_ID = "bizUnitId";

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /**
     * Action id that links the modal opened by getFunctionUnit to the branch in closedCallBack.
     */
    private static final String FUN_GROUP_INFO_CALL_BACK = "funGroupInfoCallBack";

    /**
     * Page-cache key for the selected unit id; confirm reads the id from here because the fungroup
     * field holds only the display name.
     */
    private static final String KET_BIZ_FUN_UNIT_ID = "bizFunUnitId";

    @Override
    public void registerListener(EventObject e) {
        // The fungroup field is handled as a click target, so the group can only be set through
        // the picker, an opener parameter or the app-change preselection.
        this.addClickListeners(new String[]{BTN_OK, FUN_GROUP, BTN_LAST});

        // The app F7 list is narrowed in beforeF7Select.
        BasedataEdit appE = this.getControl(APP);
        appE.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();

        // 判断终端
        String terminalType = (String) parameter.getCustomParam(PC_OR_MOBILE);
        // For a mobile opener the create-mode panel becomes visible and defaults to "2", which
        // confirm treats as copying the template's mobile form.
        if (BTN_MOBILE.equals(terminalType)) {
            this.getView().setVisible(Boolean.TRUE, "operateflexpanel");
            this.getModel().setValue("radiogroupfield", "2");

        }

        String bizAppId = (String) parameter.getCustomParam(APP);
        // An app passed by the opener is both set and locked, so the user cannot move the page to
        // another app.
        if (bizAppId != null) {
            this.getModel().setValue(APP, bizAppId);
            this.getView().setEnable(Boolean.FALSE, new String[]{APP});
        }
        String bizUnitId = (String) parameter.getCustomParam(FUN_GROUP);
        // The opener passes a unit id, not a name: the id is cached for confirm and the name is
        // looked up within bizAppId for display.
        if (bizUnitId != null) {
            this.getView().getPageCache().put(KET_BIZ_FUN_UNIT_ID, bizUnitId);
            String bizUnitName = DevportalUtil.getBizUnitNameById(bizAppId, bizUnitId);
            this.getModel().setValue(FUN_GROUP, bizUnitName);
        }
    }

    /**
     * 打开所选应用的功能分组选择界面
     *
     * @param bizAppId
     */
    private void getFunctionUnit(String bizAppId) {
        // Opens the function-group picker for the given app as a modal; the choice comes back
        // through closedCallBack under FUN_GROUP_INFO_CALL_BACK.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devpn_fungroup");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(APP, bizAppId);
        parameter.setCloseCallBack(new CloseCallBack(this, FUN_GROUP_INFO_CALL_BACK));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // A picker closed without a choice returns null, which leaves the current group untouched.
        if (event.getReturnData() == null) {
            return;
        }
        String actionId = event.getActionId();
        if (FUN_GROUP_INFO_CALL_BACK.equals(actionId)) {
            // Expects return data of the form {selectFunUnit: {id, name}}; the name goes to the
            // field and the id to the cache, matching afterCreateNewData.
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            Map<String, Object> dataMap = (Map<String, Object>) data.get("selectFunUnit");
            String unitId = (String) dataMap.get(ID);
            String unitName = (String) dataMap.get(NAME);
            this.getModel().setValue(FUN_GROUP, unitName);
            this.getView().getPageCache().put(KET_BIZ_FUN_UNIT_ID, unitId);
        }
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            this.confirm();
        } else if (FUN_GROUP.equals(key)) {
            // The picker is scoped to an app, so without a chosen app only a tip is shown.
            DynamicObject appInfo = (DynamicObject) getModel().getValue(APP);
            if (appInfo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择所属应用。", "ThroughBusinessTemplateCreatePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
            } else {
                String bizAppId = (String) appInfo.get(ID);
                this.getFunctionUnit(bizAppId);
            }

        } else if (BTN_LAST.equals(key)) {
            // Returns the plain string "last" rather than a map, letting the parent tell a step
            // back apart from a created page.
            getView().returnDataToParent(BTN_LAST);
            getView().close();
        }
    }

    private void confirm() {

        // Creation is refused while the environment reports a deployment in progress.
        if (EnvTypeHelper.isDeploying()) {
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "ThroughBusinessTemplateCreatePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN,
                    new Object[0]);
            this.getView().showErrorNotification(msg);
            return;
        }

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String modelType = (String) parameter.getCustomParam(MODEL_TYPE);
        String templateNumber = (String) parameter.getCustomParam("templateNumber");
        // The group id comes from the cache, while the blank check below uses the displayed name.
        String bizUnitId = this.getView().getPageCache().get(KET_BIZ_FUN_UNIT_ID);
        DynamicObject appInfo = (DynamicObject) getModel().getValue(APP);
        String value = (String) getModel().getValue(FUN_GROUP);
        if (appInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择所属应用。", "ThroughBusinessTemplateCreatePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        if (StringUtils.isBlank(value)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择功能分组。", "ThroughBusinessTemplateCreatePlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        ILocaleString name = (ILocaleString) getModel().getValue(NAME);
        String number = (String) getModel().getValue(NUMBER);
        // A non-blank result from the validator holds the error text; the literal false is passed
        // through as-is.
        StringBuilder errorMsg = PageBuilder.validateNameAndNumber(number, name, false);
        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showTipNotification(errorMsg.toString());
            return;
        }
        // Parameters for page creation: id carries the entered number, name the multilingual name,
        // and parentId is added below once the template is found.
        Map<String, Object> map = new HashMap<String, Object>();
        String bizAppId = appInfo.getString(ID);
        map.put(ID, number);
        map.put(NAME, name);
        map.put("modelType", modelType);
        map.put("bizappid", appInfo.getString(ID));
        map.put("bizunitid", bizUnitId);


        // The template is resolved by its number in bos_formmeta through the cache; if none
        // matches, creation stops with a tip.
        QFilter[] filters = new QFilter[]{new QFilter(NUMBER, "=", templateNumber)};
        DynamicObject templateFormObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id, number, type", filters);
        if (templateFormObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("模板表单不存在，请联系管理员查看。", "ThroughBusinessTemplateCreatePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        String templateFormId = templateFormObject.getString(ID);
        map.put("parentId", templateFormId);
        // A template whose type is "2" passes devType "2" on to buildNewPage.
        if ("2".equals(templateFormObject.get(TYPE).toString())) {
            map.put("devType", "2");
        }


        // 判断移动端及基础功能
        String terminalType = (String) this.getView().getFormShowParameter().getCustomParam(PC_OR_MOBILE);
        String createModeRadio = (String) getModel().getValue("radiogroupfield");
        // Mobile openers choose between building a page from the map ("1") and copying the
        // template form ("2"); PC openers always build from the map.
        if (BTN_MOBILE.equals(terminalType)) {
            if ("1".equals(createModeRadio)) {
                Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
                returnData(message, bizUnitId, bizAppId);

            } else if ("2".equals(createModeRadio)) {

                // Only the name's current-locale value is carried into the copied form's
                // LocaleString.
                LocaleString formName = new LocaleString(name.getLocaleValue());
                Map<String, Object> message = DevportalUtil.copyMobleForm(templateFormId, bizAppId, bizUnitId, number, formName);
                returnData(message, bizUnitId, bizAppId);
            } else {
                // Reached when no create mode is selected; the dialog stays open.
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要创建的方式。", "ThroughBusinessTemplateCreatePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
            }
        } else {
            Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
            returnData(message, bizUnitId, bizAppId);
        }


    }

    private void returnData(Map<String, Object> message, String bizUnitId, String bizAppId) {

        // A missing or blank success entry counts as failure.
        boolean isSuccess = StringUtils.isBlank(message.get("success")) ? false : (boolean) message.get("success");

        if (StringUtils.isNotBlank(message)) {
            String checkResult = (String) message.get("checkresult");
            // On failure the checkresult text is shown and the dialog stays open so the user can
            // correct the input.
            if (!isSuccess) {
                this.getView().showTipNotification(checkResult);
                return;
            }
            String formId = (String) message.get("formid");

            // The parent receives the unit id, the new page's formid as bizPageId, and the app id.
            Map<String, Object> returnData = new HashMap<String, Object>(2);
            returnData.put(BIZ_UNIT_ID, bizUnitId);
            returnData.put("bizPageId", formId);
            returnData.put(BIZ_APP_ID, bizAppId);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if (NUMBER.equals(property)) {
            String number = (String) e.getChangeSet()[0].getNewValue();
            // The entered number is rewritten by autoIsvNumber; beginInit and endInit keep that
            // write from firing propertyChanged again and looping.
            number = DevportalUtil.autoIsvNumber(number);
            this.getModel().beginInit();
            this.getModel().setValue(NUMBER, number);
            this.getModel().endInit();
        }
    }


    /**
     * Choosing an app clears the group. If that app has a unit whose name equals the localized "首页"
     * text, this preselects it as the function group. The match is against the localized string,
     * so it depends on the unit names being stored in the current language.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {

        String fieldKey = e.getProperty().getName();
        // Only the first change-set entry is examined.
        Object appId = e.getChangeSet()[0].getNewValue();
        if (APP.equals(fieldKey) && appId != null) {
            // Clearing the cached id and the field first ensures a group from the previous app is
            // never submitted with the new one.
            this.getView().getPageCache().remove(KET_BIZ_FUN_UNIT_ID);
            this.getModel().setValue(FUN_GROUP, "");
            // The new value may arrive as a loaded app object or as a bare id; both are reduced to
            // the id string.
            if (appId instanceof DynamicObject) {
                appId = ((DynamicObject) appId).get(ID);
            }
            // If the app has no units, the group stays empty and must be picked by hand.
            JSONArray array = DevportalUtil.getUnitListData((String) appId);
            if (array.isEmpty()) {
                return;
            }
            for (int i = 0; i < array.size(); i++) {
                if (ResManager.loadKDString("首页", "ThroughBusinessTemplateCreatePlugin_5", BOS_DEVPORTAL_NEW_PLUGIN).equals(((Map) array.get(i)).get("name"))) {
                    this.getView().getPageCache().put(KET_BIZ_FUN_UNIT_ID, (String) ((Map) array.get(i)).get(ID));
                    this.getModel().setValue(FUN_GROUP, ResManager.loadKDString("首页", "ThroughBusinessTemplateCreatePlugin_5", BOS_DEVPORTAL_NEW_PLUGIN));

                }
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The app list is limited to entries whose bizcloud matches the opener's cloudId and whose
        // isv matches the current ISV, shown as a bos_listf7 lookup.
        String currentIsv = ISVService.getISVInfo().getId();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String cloudId = (String) showParameter.getCustomParam("cloudId");
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        listShowParameter.getListFilterParameter().getQFilters().add(QFilter.like("bizcloud", cloudId));
        listShowParameter.getListFilterParameter().getQFilters().add(QFilter.like("isv", currentIsv));
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setLookUp(true);
    }
}
