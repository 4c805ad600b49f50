/*
 * Runs a dialog that creates a new form metadata record inheriting from a chosen parent form.
 * afterCreateNewData copies the launch parameters into the page cache and prefills name and number
 * from the parent. The "btnlast" button opens a filtered form picker, whose result comes back
 * through closedCallBack under the action id "fastInheritCallBack" and replaces the cached parent
 * id and the prefilled fields. btnok validates the input, then creates and saves a blank model and
 * rewrites its unit link in one transaction. It then returns a result map to the parent view and
 * closes. The page cache is the shared state: parentid, bizappid, bizunitid and selectappid are
 * written by the first two paths and read by btnok and btnlast.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 继承动态表单元数据
 */
public class BizFastInheritPagePlugin extends AbstractFormPlugin implements ClickListener {
    private static final Log log = LogFactory.getLog(BizFastInheritPagePlugin.class);
    private static final String BTN_OK = "btnok";
    /**
     * Serves as both a page-cache key and a key in the map passed to createBlankModel and in the
     * result map returned to the parent view.
     */
    private static final String BIZAPPID = "bizappid";
    private static final String BIZUNITID = "bizunitid";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String PARENTID = "parentid";
    private static final String KEY_NUMBER = "number";
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String MODELTYPE = "modeltype";
    private static final String KEY_SUCCESS = "success";

    @Override
    public void registerListener(EventObject e) {
        // click lowercases control keys before the switch, so these registered keys must stay
        // lower case to be matched there.
        this.addClickListeners(new String[] {"btnlast", BTN_OK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        /* 获取参数 */
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("currentappid");
        // The page cache stores strings, so the app id list is kept as JSON; btnlast turns it back
        // into a list of strings for the picker.
        List<Object> selectAppId = (List<Object>)this.getView().getFormShowParameter().getCustomParam("appid");
        String bizUnitId = (String)this.getView().getFormShowParameter().getCustomParam("unitid");
        this.getPageCache().put(BIZAPPID, bizAppId);
        this.getPageCache().put("selectappid", SerializationUtils.toJsonString(selectAppId));
        this.getPageCache().put(BIZUNITID, bizUnitId);
        /* 获取父节点id */
        String parentId = (String)this.getView().getFormShowParameter().getCustomParam("formid");
        // With no parent id, nothing is cached under parentid and OK stays disabled, so the picker
        // opened by "btnlast" is the only way forward.
        if (StringUtils.isBlank(parentId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请点击【上一步】，选择要继承的页面。", "BizFastInheritPagePlugin_0", BOS_DEVPORTAL_PLUGIN));
            this.getView().setEnable(Boolean.FALSE, new String[] {BTN_OK});
            return;
        } else
            this.getPageCache().put(PARENTID, parentId);
        /* 预填名称、编码 */
        String parentName = (String)this.getView().getFormShowParameter().getCustomParam("name");
        String parentNumber = (String)this.getView().getFormShowParameter().getCustomParam("number");
        String formDefaultName = String.format(ResManager.loadKDString("%s_继承", "BizFastInheritPagePlugin_1", BOS_DEVPORTAL_PLUGIN), parentName);
        // For example, a parent number "abc" becomes "abc_inh" before the two DevportalUtil calls
        // adjust it, and a parent name "X" becomes "X_继承" before autoFormName.
        String formDefaultNumber = parentNumber + '_' + "inh";
        formDefaultNumber = DevportalUtil.autoIsvNumber(formDefaultNumber);
        formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber, "_inh");
        formDefaultName = DevportalUtil.autoFormName(formDefaultName);
        this.getView().getModel().setValue("name", formDefaultName);
        this.getView().getModel().setValue("number", formDefaultNumber);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (KEY_NUMBER.equals(propertyName)) {
            // Only the first change in the set is read, and the number is rewritten inside
            // beginInit/endInit. The model is therefore updated in init mode, which keeps this
            // handler from re-entering on its own write.
            String sourceNum = (String)e.getChangeSet()[0].getNewValue();
            sourceNum = DevportalUtil.autoIsvNumber(sourceNum);
            this.getModel().beginInit();
            this.getModel().setValue(KEY_NUMBER, sourceNum);
            this.getModel().endInit();
        }
    }

    /*
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            /* 点击上一步 */
            case "btnlast":
                this.btnlast();
                break;
            /* 点击确定 */
            case BTN_OK:
                this.btnok();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the picker opened by btnlast is handled; other callbacks are ignored.
        if ("fastInheritCallBack".equals(e.getActionId())) {
            ListSelectedRowCollection rt = (ListSelectedRowCollection)e.getReturnData();
            // A null or empty selection, such as a cancelled picker, closes this whole dialog, not
            // just the picker. btnlast has already removed the cached parent id at that point.
            if (rt != null && rt.size() > 0) {
                String parentId = (String)rt.get(0).getPrimaryKeyValue();
                // The key is cached before the blank check, so a blank key also replaces any
                // earlier parent.
                this.getPageCache().put(PARENTID, parentId);
                if (StringUtils.isNotBlank(parentId)) {
                    String formDefaultName = String.format(ResManager.loadKDString("%s_继承", "BizFastInheritPagePlugin_1", BOS_DEVPORTAL_PLUGIN),
                        rt.get(0).getName());
                    // Uses the same naming rule as afterCreateNewData, but takes name and number
                    // from the selected row instead of the launch parameters.
                    String formDefaultNumber = rt.get(0).getNumber() + '_' + "inh";
                    formDefaultNumber = DevportalUtil.autoIsvNumber(formDefaultNumber);
                    formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber, "_inh");
                    formDefaultName = DevportalUtil.autoFormName(formDefaultName);
                    this.getView().getModel().setValue("name", formDefaultName);
                    this.getView().getModel().setValue(KEY_NUMBER, formDefaultNumber);
                    this.getView().setEnable(Boolean.TRUE, new String[] {BTN_OK});
                } else {
                    // A blank primary key clears both fields and disables OK, leaving the dialog
                    // as it was when opened without a parent.
                    this.getView().getModel().setValue("name", "");
                    this.getView().getModel().setValue(KEY_NUMBER, "");
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请点击【上一步】，选择要继承的页面。", "BizFastInheritPagePlugin_0", BOS_DEVPORTAL_PLUGIN));
                    this.getView().setEnable(Boolean.FALSE, new String[] {BTN_OK});
                }
            } else
                this.getView().close();
        }
    }

    private void btnlast() {
        // 先清空父页面id
        this.getPageCache().remove(PARENTID);
        // If no list form can be built, nothing is shown and the cached parent stays removed.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(BOS_FORMMETA, false);
        if (listShowParameter != null) {
            listShowParameter.setCaption(ResManager.loadKDString("表单选择页面", "BizFastInheritPagePlugin_2", BOS_DEVPORTAL_PLUGIN));
            listShowParameter.setFormId("bos_devp_formtreelistf7");
            // 传递要显示的元数据应用id
            listShowParameter.setCustomParam("bizappids",
                SerializationUtils.fromJsonStringToList(this.getPageCache().get("selectappid"), String.class));
            List<QFilter> qFilters = new ArrayList<>();
            listShowParameter.setCustomParam("runtime", Boolean.FALSE);
            // 过滤掉打印模型
            QFilter filter = new QFilter(MODELTYPE, "!=", "PrintModel");
            String appType = (String)this.getView().getFormShowParameter().getCustomParam("apptype");
            if (StringUtils.isNotBlank(appType)) {
                QFilter q = new QFilter("type", "!=", "2");
                filter.and(q);
            }
            qFilters.add(filter);
            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, null);
            listShowParameter.setListFilterParameter(listFilterParameter);
            // The action id must match the one checked in closedCallBack, or the selection is
            // dropped.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "fastInheritCallBack"));
            this.getView().showForm(listShowParameter);
        }
    }

    private void btnok() {
        String parentId = this.getPageCache().get(PARENTID);
        String bizAppId = this.getPageCache().get(BIZAPPID);
        String bizUnitId = this.getPageCache().get(BIZUNITID);
        // 如果不属于当前用户所维护的应用包含的元数据，则弹框提示当前应用不可以使用
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        // 校验名称是否为空
        ILocaleString formName = (ILocaleString)this.getModel().getValue("name");
        if (StringUtils.isBlank(formName)) {
            this.getView().showTipNotification(ResManager.loadKDString("字段“名称”不能为空。", "BizFastInheritPagePlugin_3", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // 校验编码是否为空
        String formNumber = (String)this.getModel().getValue(KEY_NUMBER);
        // A number made only of whitespace counts as empty. The untrimmed value is used
        // afterwards, so surrounding spaces then fail the pattern check.
        if (StringUtils.isEmpty(formNumber.trim())) {
            this.getView().showTipNotification(ResManager.loadKDString("字段“编码”不能为空。", "BizFastInheritPagePlugin_4", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // 校验编码是否存在
        MetaDataUtil metaDataUtil = new MetaDataUtil();
        // checkNumber returning true means the number is already taken.
        if (metaDataUtil.checkNumber(formNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("您输入的编码已存在，请重新输入。", "BizFastInheritPagePlugin_5", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // 校验编码是否正确
        String regex = "[a-z0-9A-Z_]+";
        boolean flag = Pattern.matches(regex, formNumber);
        if (!flag) {
            this.getView().showTipNotification(ResManager.loadKDString("编码必须由字母、数字或下划线组成。", "BizFastInheritPagePlugin_6", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // 校验编码是否以_开头或结尾
        if (formNumber.startsWith("_") || formNumber.endsWith("_")) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能以下划线开头或结尾。", "BizFastInheritPagePlugin_7", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        if (formNumber.length() > 25) {
            this.getView().showTipNotification(ResManager.loadKDString("编码长度不能大于25。", "BizFastInheritPagePlugin_8", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        // Reads only the modeltype field of the parent, from cache; that type is passed on as the
        // new model's type.
        DynamicObject obj =
            BusinessDataServiceHelper.loadSingleFromCache(parentId, BOS_FORMMETA, MODELTYPE);
        String modelType = obj.getString(MODELTYPE);
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isNotBlank(parentId)) {
            DynamicObject parentFormObject = BusinessDataServiceHelper.loadSingle(parentId, BOS_FORMMETA);
            String parentFormId = parentFormObject.getString("id");
            DynamicObject parentEntityObject = parentFormObject.getDynamicObject("basedatafield");
            String parentEntityId = parentEntityObject.getString("id");
            // When the two ids differ, the map carries entityId and islayout=true; when they
            // match, neither key is set.
            if (!parentFormId.equals(parentEntityId)) {// 父表单与其实体不同时，按布局继承
                map.put("entityId", parentEntityId);
                map.put("islayout", true);
            }
        }
        // These keys, together with the optional layout keys, are the input read by
        // metaDataUtil.createBlankModel.
        map.put(BIZAPPID, bizAppId);
        map.put(BIZUNITID, bizUnitId);
        map.put("modelType", modelType);
        map.put("id", formNumber);
        map.put("name", formName);
        map.put("parentId", parentId);
        Map<String, Object> message = new HashMap<>();
        Map<String, Object> content;
        Map<String, Object> save = new HashMap<>();
        /* 标识实体无变化，关闭表单时不提示直接关闭 */
        this.getModel().setDataChanged(Boolean.FALSE);
        String bizCloudId;
        String formId;
        // Both the model save and the unit-link rewrite run in this transaction, and the catch
        // block rolls back both on any exception.
        try (TXHandle tx = TX.required("mdl_BizInheritPagePlugin_btnok")) {
            try {
                content = new HashMap<>();
                // 创建空白模型
                content = metaDataUtil.createBlankModel(map);
                // 保存空白模型
                save = metaDataUtil.save(content);
                // 保存关联表
                if (save.get(KEY_SUCCESS) != null && !(Boolean)save.get(KEY_SUCCESS))
                    throw new RuntimeException();
                // The id of the new form is read from the created model content, not taken from
                // formNumber directly.
                formId = (String)content.get("id");
                QFilter q1 = new QFilter("form", "=", formId);
                QFilter q2 = new QFilter("bizunit", "=", bizUnitId);
                QFilter[] filters = new QFilter[] {q1, q2};
                // Any existing link for this form and unit is deleted before the insert, so this
                // path leaves one link row per form and unit pair.
                DeleteServiceHelper.delete("bos_devportal_unitrelform", filters);
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                dObject.set("bizapp", bizAppId);
                dObject.set("bizunit", bizUnitId);
                dObject.set("form", formId);
                SaveServiceHelper.save(new DynamicObject[] {dObject});
            } catch (Exception ex) {
                log.error(ex);
                tx.markRollback();
                message.put(KEY_SUCCESS, Boolean.FALSE);
                // If the save reported errors, the first error's text is shown; otherwise the
                // exception message is wrapped in the generic failure text.
                if (save.get(KEY_SUCCESS) != null && !(Boolean)save.get(KEY_SUCCESS) && save.get("errors") != null)
                    message.put("message", ((ArrayList<ErrorInfo>)save.get("errors")).get(0).getError());
                else
                    message.put("message", String.format(ResManager.loadKDString("创建失败。%s", "BizFastInheritPagePlugin_9", BOS_DEVPORTAL_PLUGIN), ex.getMessage()));
                // On failure the parent view still gets a result, with success=false and a
                // message, and the dialog closes.
                this.getView().returnDataToParent(message);
                this.getView().close();
                return;
            }
        }
        // Runs only after the transaction block completes without the early return; the cloud id
        // is added to the result along with the app, unit and new page ids.
        bizCloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getBizCloudID();
        message.put(KEY_SUCCESS, Boolean.TRUE);
        message.put("bizcloudid", bizCloudId);
        message.put(BIZAPPID, bizAppId);
        message.put(BIZUNITID, bizUnitId);
        message.put("bizpageid", formId);
        this.getView().returnDataToParent(message);
        this.getView().close();
    }

}
