/*
 * Drives a dialog that creates a new form layout by copying or inheriting an existing one. When
 * the dialog opens, afterCreateNewData fills a default name and number from the parent's values
 * plus a suffix chosen by the optype parameter. It also shows the entity, app and business unit
 * names and stores the business unit id in the page cache. Clicking ok runs confirm, which
 * validates input, builds and saves the new metadata, links it to that cached business unit, and
 * returns the new form's id and name to the parent view before closing.
 */
package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LayoutCopyOrExtend extends AbstractFormPlugin {
    private static final String OK = "ok";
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
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String BOS_DEPORTAL_UNITRELFORM = "bos_devportal_unitrelform";

    @Override
    public void registerListener(EventObject e) {
        // Only the ok control is listened to, and click ignores every other key.
        this.addClickListeners(OK);
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String parentName = (String) showParameter.getCustomParam(NAME);
        String parentNumber = (String) showParameter.getCustomParam(NUMBER);
        String bizAppId = (String) showParameter.getCustomParam(APP);
        String formId = (String) showParameter.getCustomParam("formid");
        String type = (String) showParameter.getCustomParam("optype");

        // Any optype other than "copy" is treated as inherit, so a missing or unknown value gets
        // the inherit suffixes. Example: parent number "abc" with optype "copy" starts as
        // "abc_copy" before the DevportalUtil adjustments below.
        String formNumSuffix = StringUtils.equals("copy", type) ? "_copy" : "_inh";
        String formNameSuffix = StringUtils.equals("copy", type)
                ? ResManager.loadKDString("_复制", "LayoutCopyOrExtend_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])
                : ResManager.loadKDString("_继承", "LayoutCopyOrExtend_1", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        String formDefaultName = parentName + formNameSuffix;
        String formDefaultNumber = parentNumber + formNumSuffix;

        // The ISV adjustment runs first, and autoFormNumber then receives the same suffix along
        // with the adjusted number; the name is adjusted separately.
        formDefaultNumber = DevportalUtil.autoIsvNumber(formDefaultNumber);
        formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber, formNumSuffix);
        formDefaultName = DevportalUtil.autoFormName(formDefaultName);

        this.getView().getModel().setValue(NAME, formDefaultName);
        this.getView().getModel().setValue(NUMBER, formDefaultNumber);

        // The entity metadata is read only to show its name; the result of readMeta is cast to
        // EntityMetadata and dereferenced directly.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(
                (String) this.getView().getFormShowParameter().getCustomParam("entityId"), MetaCategory.Entity);
        this.getView().getModel().setValue("entity", entityMetadata.getName().toString());

        QFilter[] qFilter = {new QFilter(ID, "=", bizAppId)};
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", NAME, qFilter);
        // Takes the first cached app row; an empty result makes get(0) throw
        // IndexOutOfBoundsException, so the app id passed in must exist.
        DynamicObject appInfo = new ArrayList<>(map.values()).get(0);
        this.getModel().setValue(APP, appInfo.get(NAME).toString());

        // Looks up the business unit that the source form is attached to, again taking the first
        // row without checking for an empty map.
        QFilter[] qFilters = {new QFilter("form", "=", formId)};
        Map<Object, DynamicObject> mapUnit = BusinessDataServiceHelper.loadFromCache(BOS_DEPORTAL_UNITRELFORM, BIZ_UNIT,
                qFilters);
        DynamicObject unitInfo = new ArrayList<>(mapUnit.values()).get(0);

        String bizUnitId = String.valueOf(unitInfo.get(BIZ_UNIT));
        String bizUnitName = DevportalUtil.getBizUnitNameById(bizAppId, bizUnitId);
        this.getModel().setValue(FUN_GROUP, bizUnitName);
        // confirm reads this id back from the page cache, so confirm depends on this method having
        // run earlier in the same page.
        this.getView().getPageCache().put(BIZ_UNIT_ID, bizUnitId);

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (OK.equals(key))
            confirm();
    }

    private void confirm() {
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(APP);
        // Permission is checked against the app from the show parameters before any input is read
        // or anything is saved.
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }

        ILocaleString formName = (ILocaleString) this.getModel().getValue(NAME);
        String formNumber = (String) this.getModel().getValue(NUMBER);
        // The number is ISV-adjusted again because the user may have edited it after the defaults
        // were filled in.
        formNumber = DevportalUtil.autoIsvNumber(formNumber);
        StringBuilder errorMsg = PageBuilder.validateNameAndNumber(formNumber, formName, false);
        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showTipNotification(errorMsg.toString());
            return;
        }

        // Marks the model as unchanged before the view is closed at the end of this method.
        this.getModel().setDataChanged(false);

        String bizunitid = this.getPageCache().get(BIZ_UNIT_ID);
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
        String parentId = (String) this.getView().getFormShowParameter().getCustomParam(FORM_ID);
        Map<String, Object> message = new HashMap<>(16);

        this.getModel().setDataChanged(false);

        String srcFormId = (String) this.getView().getFormShowParameter().getCustomParam(FORM_ID);

        FormMetadata metadata = null;

        // Same rule as the defaults: optype "copy" copies the source form and anything else
        // inherits from it. Both branches receive the ISV-adjusted number and the name in the
        // current locale.
        if (StringUtils.equals("copy", (CharSequence) this.getView().getFormShowParameter().getCustomParam("optype")))
            metadata = LayoutTemplateUtil.copyFormMeta(srcFormId, formNumber, formName.getLocaleValue(), bizAppId);
        else {
            metadata = LayoutTemplateUtil.inheritFormMeta(srcFormId, formNumber, formName.getLocaleValue(), bizAppId);
        }

        metadata.setSrcBizObjId((String) this.getView().getFormShowParameter().getCustomParam("entityId"));
        MetadataWriter write = new MetadataWriter(metadata.getModelType());

        // A result whose success key is explicitly false aborts with a RuntimeException before any
        // relation rows are touched; a missing success key counts as success.
        Map<String, Object> save = write.save(new AbstractMetadata[]{metadata});
        if (save.get(KEY_SUCCESS) != null && !(Boolean) save.get(KEY_SUCCESS)) {
            throw new RuntimeException();
        }

        // Deleting any existing relation for the new form and cached business unit before
        // inserting leaves a single link row for that pair, even if one was already there.
        QFilter q1 = new QFilter("form", "=", metadata.getId());
        QFilter q2 = new QFilter(BIZ_UNIT, "=", bizunitid);
        QFilter[] filters = new QFilter[]{q1, q2};
        DeleteServiceHelper.delete(BOS_DEPORTAL_UNITRELFORM, filters);

        DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEPORTAL_UNITRELFORM);
        dObject.set("bizapp", bizAppId);
        dObject.set(BIZ_UNIT, bizunitid);
        dObject.set("form", metadata.getId());
        SaveServiceHelper.save(new DynamicObject[]{dObject});

        // The parent receives the new form id, its name and a localized success message through
        // returnDataToParent.
        message.put(FORM_ID, metadata.getId());
        message.put("formname", metadata.getName());
        message.put(KEY_SUCCESS, Boolean.TRUE);
        message.put(KEY_MESSAGE,
                ResManager.loadKDString("创建成功。", "LayoutCopyOrExtend_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));

        this.getView().returnDataToParent(message);
        this.getView().close();
    }
}
