/*
 * Drives the dialog that creates an extension page for an existing business page inside an
 * extension app. When the dialog opens, it fills in the name and a generated number from the
 * opener's custom parameters. Every edit to the number field is rewritten through the isv prefix
 * rule. On confirm, the number and name are checked in order; one transaction then creates and
 * saves a blank model and records a bos_devportal_unitrelform row linking app, unit and form. Once
 * the save is attempted, a success flag and message go back to the parent view and the dialog
 * closes; validation failures only show a tip and leave it open.
 */
package kd.bos.devportal.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Inputs come from two places: the form show parameter's custom params (oriBizPageName,
 * oriBizPageNumber, extBizAppId, oriBizunitId, oriFormId, modelType, entityid) set by whoever
 * opens this form, and the model fields extpagename and extpagenumber.
 */
public class BizExtAppExtPagePlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log log = LogFactory.getLog(BizExtAppExtPagePlugin.class);
	/**
	 * Resource project name passed to every ResManager.loadKDString lookup in this class.
	 */
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String EXTPAGENUMBER = "extpagenumber";

    /**
     * These keys are read from the map returned by MetaDataUtil.save and also written into the
     * result map sent to the parent view.
     */
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_ERRORS = "errors";
    private static final String KEY_MESSAGE = "message";

    @Override
    public void registerListener(EventObject e) {
        // Only the confirm control is registered, so click only ever receives that key.
        this.addClickListeners(new String[]{"confirm"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object oriBizPageName = this.getView().getFormShowParameter().getCustomParam("oriBizPageName");
        String oriBizPageNumber = (String) this.getView().getFormShowParameter().getCustomParam("oriBizPageNumber");

        // The number is derived in two steps: AppUtils.autoExtendedNumber on the original page
        // number, then DevportalUtil.autoFormNumber with the "_ext" suffix applied to that result.
        String formDefaultNumber = AppUtils.autoExtendedNumber(oriBizPageNumber);

        // 点击扩展后进行动态填充编码
        formDefaultNumber = DevportalUtil.autoFormNumber(formDefaultNumber, "_ext");

        this.getModel().setValue("extpagename", oriBizPageName);
        this.getModel().setValue(EXTPAGENUMBER, formDefaultNumber);
    }

    @Override
    public void click(EventObject evt) {
        // The key is lowercased before the switch, so a control key in any case still matches
        // "confirm".
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case "confirm":
                this.confirm();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();

        if (EXTPAGENUMBER.equals(propertyName)) {
            // 若是自定义页面编码变更，则自动加上isv前缀
            String sourceNum = (String) e.getChangeSet()[0].getNewValue();
            String extNum = DevportalUtil.autoIsvNumber(sourceNum);
            // The prefixed value is written between beginInit and endInit, so this write does not
            // raise another property-change round that would re-enter this handler.
            this.getModel().beginInit();
            this.getModel().setValue(EXTPAGENUMBER, extNum);
            this.getModel().endInit();
        }
    }

    private void confirm() {
        String extBizAppId = (String) this.getView().getFormShowParameter().getCustomParam("extBizAppId");
        String oriBizunitId = (String) this.getView().getFormShowParameter().getCustomParam("oriBizunitId");
        String oriFormId = (String) this.getView().getFormShowParameter().getCustomParam("oriFormId");
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        // Print models are turned away before any field validation or save is attempted.
        if ("PrintModel".equals(modelType)) {
            this.getView().showTipNotification(ResManager.loadKDString("套打类型不允许扩展。", "BizExtAppExtPagePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;

        }
        this.saveFormAndBindForm(oriBizunitId, extBizAppId, oriFormId, modelType);
    }

    @SuppressWarnings("unchecked")
	private void saveFormAndBindForm(String oriUnitId, String extBizAppId, String oriFormId, String modelType) {
        String extPageNumber = (String) this.getModel().getValue(EXTPAGENUMBER);
        ILocaleString extPageName = (ILocaleString) this.getModel().getValue("extpagename");
        // 编码加出isv前缀（配置是否添加isv前缀）
        extPageNumber = DevportalUtil.autoIsvNumber(extPageNumber);


        // Checks run in this order and the first failure stops with a tip: empty name or number,
        // duplicate, characters, leading or trailing underscore, length above 25, then the _mob
        // suffix.
        if (StringUtils.isEmpty(extPageNumber.trim()) || StringUtils.isBlank(extPageName)) {
            this.getView().showTipNotification(ResManager.loadKDString("名称或编码不能为空。", "BizExtAppExtPagePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            MetaDataUtil metaDataUtil = new MetaDataUtil();
            // 编码不可以重复
            if (metaDataUtil.checkNumber(extPageNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("您输入的编码已存在，请重新输入。", "BizExtAppExtPagePlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            } else {
                //编码必须由字母、数字或下划线组成
                String regex = "[a-z0-9A-Z_]+";
                // Pattern.matches must match the whole string, so "ab-c" fails while "ab_c1"
                // passes.
                Boolean flag = Pattern.matches(regex, extPageNumber);
                if (!flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("编码必须由字母、数字或下划线组成。", "BizExtAppExtPagePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                } else if (!extPageNumber.startsWith("_") && !extPageNumber.endsWith("_")) {
                    if (extPageNumber.length() <= 25) {
                        // For example, "kd_test_mob" passes every earlier check but is rejected
                        // here.
                        if (extPageNumber.endsWith("_mob")) {
                            this.getView().showTipNotification(ResManager.loadKDString("表单标识不能用'_mob'做为后缀。", "BizExtAppExtPagePlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                            return;
                        }

                        // model状态置为False, 避免关闭页面还提示
                        this.getModel().setDataChanged(false);

                        //查询出该应用的云
                        String bizcloudId = AppMetaServiceHelper.loadAppMetadataFromCacheById(extBizAppId, false).getBizCloudID();

                        // Parameters for createBlankModel: the new page number becomes the model
                        // id, and the original form becomes its parent.
                        Map<String, Object> map = new HashMap<>();
                        map.put("bizappid", extBizAppId);
                        map.put("bizunitid", oriUnitId);
                        map.put("name", extPageName);
                        map.put("id", extPageNumber);
                        map.put("modelType", modelType);

                        map.put("parentId", oriFormId);
                        map.put("devType", "2");

                        String parentEntityId = (String) this.getView().getFormShowParameter().getCustomParam("entityid");
                        // entityId is added only when the opener passed an entityid that differs
                        // from oriFormId.
                        if (parentEntityId != null && !parentEntityId.equals(oriFormId) && !"PrintModel".equals(modelType)) {
                            map.put("entityId", parentEntityId);
                        }
                        String formId;
                        Map<String, Object> message = new HashMap<>();
                        Map<String, Object> save = new HashMap<>();
                        // The model save and the relation row share this transaction; both catch
                        // blocks mark it for rollback so neither is kept after an exception.
                        try (TXHandle tx = TX.required("mdl_BizExtAppExtPagePlugin_saveFormAndBindForm")) {
                            try {

                                Map<String, Object> content = metaDataUtil.createBlankModel(map);
                                save = metaDataUtil.save(content);
                                // A save result whose success flag is false reports the first
                                // ErrorInfo's text when an errors list exists, and a generic
                                // failure otherwise, then closes the dialog.
                                if (save.get(KEY_SUCCESS) != null && !(Boolean) save.get(KEY_SUCCESS)) {
                                    
                                    message.put(KEY_SUCCESS, Boolean.FALSE);
                                    if (save.get(KEY_SUCCESS) != null && !(Boolean) save.get(KEY_SUCCESS) && save.get(KEY_ERRORS) != null) {
                                        message.put(KEY_MESSAGE, ((ArrayList<ErrorInfo>) save.get(KEY_ERRORS)).get(0).getError());
                                    } else {
                                        message.put(KEY_MESSAGE, ResManager.loadKDString("创建失败。", "BizExtAppExtPagePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                    }
                                    this.getView().returnDataToParent(message);
                                    this.getView().close();
                                    return;
                                }

                                //创建出页面后，在映射表中新增该页面的映射关系
                                formId = (String) content.get("id");
                                // This relation row ties the extension app and the original
                                // business unit to the new form.
                                DynamicObject newUnitrelform = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                                newUnitrelform.set("bizapp", extBizAppId);
                                newUnitrelform.set("bizunit", oriUnitId);
                                newUnitrelform.set("form", formId);
                                //开始保存映射关系
                                MainEntityType unitrelformEntityType = EntityMetadataCache.getDataEntityType("bos_devportal_unitrelform");
                                BusinessDataServiceHelper.save(unitrelformEntityType, new DynamicObject[]{newUnitrelform});

                            } catch (NullPointerException nullPointerException) {
                                tx.markRollback();
                                log.error(nullPointerException);
	                            
	                            message.put(KEY_SUCCESS, Boolean.FALSE);
	                            message.put(KEY_MESSAGE, ResManager.loadKDString("创建失败。", "BizExtAppExtPagePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
	                            this.getView().returnDataToParent(message);
	                            this.getView().close();
	                            return;
                            } catch (Exception e) {
                                tx.markRollback();
                                log.error(e);

                                message.put(KEY_SUCCESS, Boolean.FALSE);
                                if (save.get(KEY_SUCCESS) != null && !(Boolean) save.get(KEY_SUCCESS) && save.get(KEY_ERRORS) != null) {
                                    message.put(KEY_MESSAGE, ((ArrayList<ErrorInfo>) save.get(KEY_ERRORS)).get(0).getError());
                                } else {
                                    message.put(KEY_MESSAGE, ResManager.loadKDString("创建失败。", "BizExtAppExtPagePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                                }
                                this.getView().returnDataToParent(message);
                                this.getView().close();
                                return;
                            }
                        }

                        // Success payload: the parent receives cloud, app, unit and new page ids
                        // under the "data" key.
                        JSONObject arg = new JSONObject();
                        arg.put("bizcloudid", bizcloudId);
                        arg.put("bizappid", extBizAppId);
                        arg.put("bizunitid", oriUnitId);
                        arg.put("bizpageid", formId);

                        message.put(KEY_SUCCESS, Boolean.TRUE);
                        message.put(KEY_MESSAGE, ResManager.loadKDString("创建成功。", "BizExtAppExtPagePlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                        message.put("data", arg);
                        this.getView().returnDataToParent(message);
                        this.getView().close();

                    } else {
                        // Reached for numbers of 26 or more characters, counted after the isv
                        // prefix is applied.
                        this.getView().showTipNotification(ResManager.loadKDString("编码长度不能大于25。", "BizExtAppExtPagePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    }
                } else {
                    // Reached when the number starts or ends with an underscore, even if every
                    // other rule passes.
                    this.getView().showTipNotification(ResManager.loadKDString("编码不能以下划线开头或结尾。", "BizExtAppExtPagePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                }
            }

        }
    }
}
