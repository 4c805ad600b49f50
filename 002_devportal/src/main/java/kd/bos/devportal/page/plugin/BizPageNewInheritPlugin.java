/*
 * Drives a wizard step that creates a new form page inheriting from an existing parent form.
 * afterCreateNewData fills the model from the caller's custom params and decides which of the two
 * parent fields is visible. Clicking either parent field opens a filtered form-metadata list, and
 * the chosen row comes back through closedCallBack under "selectParent". "btnlast" returns the
 * entered values to the calling view and closes it. "btnok" runs finish, which checks the parent,
 * applies the one-extension rule when a refappid is given, and builds the page with
 * DevportalUtil.buildNewPage. Besides the model, the show parameter's custom params act as shared
 * state that several methods read.
 */
package kd.bos.devportal.page.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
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
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class BizPageNewInheritPlugin  extends AbstractFormPlugin implements ClickListener {
    private static final String BTNOK = "btnok";
    private static final String BIZAPPID = "bizappid";

    private static final String PARENTENTITYID = "parententityid";

    private static final String NUMBER = "number";

    private static final String REFPARENTENTITY = "refparententity";

    private static final String PARENTENTITY = "parententity";

    /**
     * When the caller's model type equals PARAMETERFORMMODEL, finish and openParentEntities take
     * the concrete model type from the user-chosen paratype field instead.
     */
    private static final String MODELTYPE = "modeltype";
    private static final String PARATYPE = "paratype";
    private static final String PARAMETERFORMMODEL = "ParameterFormModel";

    /**
     * Any non-null refappid custom param shows the referenced-parent field instead of the plain
     * one, and makes finish enforce the single-extension rule.
     */
    private static final String REFAPPID = "refappid";

    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    
    @Override
    public void registerListener(EventObject e) {
        // The two parent-entity fields are registered like buttons, so clicking them opens the
        // parent selector rather than editing them directly.
        this.addClickListeners(new String[] {"btnlast", BTNOK, PARENTENTITY, REFPARENTENTITY});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取参数
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        // Without custom params no field is seeded and the visibility of every control stays
        // unchanged.
        if (configInfo != null) {
            String bizAppId = (String)configInfo.get(BIZAPPID);
            // The name arrives as a locale-to-text map; when it is absent an empty LocaleString is
            // stored, so the name field is still written.
            Map<String, String> objName = (Map)configInfo.get("name");
            LocaleString name = new LocaleString();
            if(objName != null) {
                name = LocaleString.fromMap(objName);
            }
            String number = (String)configInfo.get(NUMBER);
            String parentEntity = (String)configInfo.get(PARENTENTITY);
            String parentEntityId = (String)configInfo.get(PARENTENTITYID);
            String modeltype = (String)configInfo.get(MODELTYPE);
            String paratype = (String)configInfo.get(PARATYPE);
            // paratype is shown and filled only for parameter-form models; for other model types a
            // passed paratype is ignored.
            if (PARAMETERFORMMODEL.equals(modeltype)) {
                this.getView().setVisible(true, new String[] {PARATYPE} );
                if (StringUtils.isNotBlank(paratype)) {
                    this.getModel().setValue(PARATYPE, paratype);
                }
            }
            this.getModel().setValue("name", name);
            this.getModel().setValue(NUMBER, number);
            this.getModel().setValue(PARENTENTITY, parentEntity);
            // refparententity is written only when the form has that control, and it always
            // mirrors parententity.
            if(this.getControl(REFPARENTENTITY) != null) {
                this.getModel().setValue(REFPARENTENTITY, parentEntity);
            }
            this.getModel().setValue(PARENTENTITYID, parentEntityId);
            // Exactly one parent field is visible: refappid present shows refparententity, absent
            // shows parententity.
            if(configInfo.get(REFAPPID) != null) {
                this.getView().setVisible(true, new String[] { REFPARENTENTITY });
                this.getView().setVisible(false, new String[] { PARENTENTITY });
            }else {
                this.getView().setVisible(false, new String[] { REFPARENTENTITY });
                this.getView().setVisible(true, new String[] { PARENTENTITY });
            }
            // If the business app does not belong to the current developer, the OK button is
            // hidden so finish cannot be reached, while the previous-step button stays.
            if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
                this.getView().setVisible(false, new String[] {BTNOK});
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        // Keys are lower-cased before matching, so every case label must be lower-case.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case BTNOK:
                this.finish();
                break;
            case "btnlast":
                this.lastStep();
                break;
            case PARENTENTITY:
            case REFPARENTENTITY:
                this.openParentEntities();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the selector opened by openParentEntities is handled; just the first selected row
        // is used, and a null or empty result leaves the current values unchanged.
        if ("selectParent".equals(e.getActionId())) {
            ListSelectedRowCollection rt = (ListSelectedRowCollection)e.getReturnData();
            if (rt != null && rt.size() > 0) {
                // The row name is the display value and its primary key goes to parententityid,
                // which finish later reads as the parent id.
                this.getModel().setValue(PARENTENTITY, rt.get(0).getName());
                this.getModel().setValue(PARENTENTITYID, rt.get(0).getPrimaryKeyValue());
                if(this.getControl(REFPARENTENTITY) != null) {
                    this.getModel().setValue(REFPARENTENTITY, rt.get(0).getName());
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if (NUMBER.equals(property)) {
            // Only the first change-set entry is read; the number is normalised by
            // DevportalUtil.autoIsvNumber and written back between beginInit and endInit, so the
            // write happens in init mode instead of as an ordinary user edit.
            String number = (String)e.getChangeSet()[0].getNewValue();
            number = DevportalUtil.autoIsvNumber(number);
            this.getModel().beginInit();
            this.getModel().setValue(NUMBER, number);
            this.getModel().endInit();
        }
    }

    /**
     * Goes back one step by handing name, number, parent entity, parent id and paratype to the
     * calling view as a map and closing; nothing is saved here.
     */
    private void lastStep() {
        ILocaleString name = (ILocaleString)this.getModel().getValue("name");
        String number = (String)this.getModel().getValue(NUMBER);
        String parentEntity = (String)this.getModel().getValue(PARENTENTITY);
        String parentEntityId = (String)this.getModel().getValue(PARENTENTITYID);
        String paratype = (String)this.getModel().getValue(PARATYPE);
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("name", name);
        returnData.put(NUMBER, number);
        returnData.put(PARENTENTITY, parentEntity);
        returnData.put(PARENTENTITYID, parentEntityId);
        returnData.put(PARATYPE, paratype);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    private void finish() {
        // While the platform is deploying, the whole operation is refused with an error
        // notification and nothing else runs.
        if (EnvTypeHelper.isDeploying()) {
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MainPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(msg);
        } else {
            // 添加配置
            Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
            if (configInfo != null) {
                String bizAppId = (String)configInfo.get(BIZAPPID);

                String bizUnitId = (String)configInfo.get("bizunitid");
                ILocaleString name = (ILocaleString)this.getModel().getValue("name");
                String number = (String)this.getModel().getValue(NUMBER);
                String modelType = (String)configInfo.get(MODELTYPE);
                // As in openParentEntities, a parameter-form model type is replaced by the chosen
                // paratype before being passed on.
                if (PARAMETERFORMMODEL.equals(modelType)) {
                    modelType = (String)this.getModel().getValue(PARATYPE);
                }
                Map<String, Object> map = new HashMap<>();
                // The parent id comes from parententityid, set either from the custom params or
                // from the selector; a blank id stops with a tip asking the user to choose the
                // parent form.
                String parentId = this.getModel().getValue(PARENTENTITYID).toString();
                if (!StringUtils.isNotBlank(parentId)) {
                	this.getView().showTipNotification(ResManager.loadKDString("请选择继承的表单。","BizPageNewInheritPlugin_0",BOS_DEVPORTAL_PLUGIN,new Object[0]));
                	return;
                }

                // The parent form metadata is read from cache; a parent of type "2" makes the new
                // page devType "2" as well.
                DynamicObject formInfo = BusinessDataServiceHelper.loadSingleFromCache(parentId, BOS_FORMMETA);
                String devType = formInfo.get("type").toString();
                if("2".equals(devType)) {
                    map.put("devType","2");
                }

                map.put("modelType", modelType);
                map.put("parentId", parentId);
                map.put("id", number);
                map.put("name", name);
                //多开
                if(configInfo.get(REFAPPID) != null) {
                    String count = DevportalUtil.getParallelExtCountByIsv(parentId, BOS_FORMMETA, "parentid");
                    if(!"0".equals(count)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该页面只允许扩展1次。","BizPageNewInheritPlugin_1",BOS_DEVPORTAL_PLUGIN,new Object[0]));
                        return;
                    }
                    map.put("devType","2");
                }

                map.put("bizappid", bizAppId);
                map.put("bizunitid", bizUnitId);
                // The view returns the builder's result and closes only when its "isvcheckresult"
                // entry is blank; otherwise the dialog stays open.
                Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
                if (StringUtils.isBlank(message.get("isvcheckresult"))) {
                    this.getView().returnDataToParent(message);
                    this.getView().close();
                }
            }
        }
    }

    private void openParentEntities() {
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        // Uses the same paratype substitution as finish; a blank result means no paratype was
        // chosen yet, so the selector is not opened.
        String modelType = (String)configInfo.get(MODELTYPE);
        if (PARAMETERFORMMODEL.equals(modelType)) {
            modelType = (String)this.getModel().getValue(PARATYPE);
        }
        if(StringUtils.isBlank(modelType)) {
        	this.getView().showTipNotification(ResManager.loadKDString("请选择一种参数类型。","BizPageNewInheritPlugin_2",BOS_DEVPORTAL_PLUGIN,new Object[0]));
        	return;
        }

        String bizAppId = (String)configInfo.get(BIZAPPID);
        // The app metadata supplies the inherit path, the dev type and the referenced app id that
        // decide which apps' forms appear in the list.
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String inheritPath = metadata.getInheritPath();
        String appType = metadata.getDevType();
        String refAppId = metadata.getAppElement().getRefAppId();
        //业务线
        ArrayList<String> list = new ArrayList<>();
        // The current app is listed only when no refappid custom param is given; the app element's
        // referenced app id is added whenever it is not blank.
        if (StringUtils.isBlank(configInfo.get(REFAPPID))) {
            list.add(bizAppId);
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(BOS_FORMMETA, false);
        if(listShowParameter != null) {
        	listShowParameter.setCaption(ResManager.loadKDString("表单选择页面","BizPageNewInheritPlugin_3",BOS_DEVPORTAL_PLUGIN,new Object[0]));
        	//列表f7
            listShowParameter.setFormId("bos_devp_formtreelistf7");
            if (StringUtils.isNotBlank(refAppId)) {
                list.add(refAppId);
            }
            //扩展业务,增加基础业务
            if("2".equals(appType)) {
                // For dev type "2" apps every entry of the comma-separated inherit path is added,
                // e.g. "a,b" adds "a" and "b", while a path without a comma is added whole.
                if (inheritPath.contains(",")) {
                    String[] inheritPaths = inheritPath.split(",");
                    for (String inherit : inheritPaths) {
                        list.add(inherit);
                    }
                } else {
                    list.add(inheritPath);
                }
            }
            // The collected app ids and runtime=false reach the list form bos_devp_formtreelistf7
            // as custom params.
            listShowParameter.setCustomParam("bizappids", list);
            listShowParameter.setCustomParam("runtime",false);
            List<QFilter> qFilters = new ArrayList<>();
            //按模型类型过滤，并排除类型为2的页面
            QFilter filter = new QFilter(MODELTYPE, "=", modelType);
            QFilter q = new QFilter("type", "!=", "2");
            filter.and(q);
            //过滤掉非继承的页面
            QFilter q1 = new QFilter("isinherit", "=", "1");
            filter.and(q1);
            QFilter q2 = new QFilter("id", "=", "basedatafield.id", true);
            filter.and(q2);
            //扩展业务
            if("2".equals(metadata.getDevType())) {
                this.getPageCache().put("apptype", "2");
            }
            qFilters.add(filter);
            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, null);
            listShowParameter.setListFilterParameter(listFilterParameter);
            // The selection returns to closedCallBack under "selectParent".
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectParent"));
            this.getView().showForm(listShowParameter);
        }
    }
}
