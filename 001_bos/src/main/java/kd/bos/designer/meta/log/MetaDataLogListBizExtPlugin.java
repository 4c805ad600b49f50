/*
 * Drives the metadata version log list for a form or a business object extension. When the list is
 * opened from the designer, `setFilter` narrows the rows to the form id given in the show
 * parameters and to log types chosen by the `bizext` and `bizObjExtKey` parameters. The `operate`
 * Donothing operation opens a modal diff form that compares the first selected version with the
 * current metadata. Restoring takes two steps in a fixed order: `restoreMeta` checks the
 * environment flags and stores the selected XML and the app and unit ids in the page cache.
 * `confirmCallBack` then reads those cached values, deploys the XML, writes a log record, returns
 * a result map to the parent view and closes.
 */
package kd.bos.designer.meta.log;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.util.ExceptionUtils;

/**
 * 业务对象扩展元数据版本列表插件
 */
public class MetaDataLogListBizExtPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(MetaDataLogListBizExtPlugin.class);


    /**
     * Custom params such as designerMetaLog, bizext and isPrintModel are compared against this
     * string, so a Boolean true passed for them does not match; `isCanRestore` instead casts its
     * flags to Boolean.
     */
    private static final String TRUE = "true";
    /**
     * Name of the custom param whose value, testsave or testdeploy, decides which log type a
     * business object extension sees.
     */
    private static final String BIZ_OPERATE_KEY = "bizObjExtKey";
    private static final String TEST_SAVE = "testsave";
    private static final String TEST_DEPLOY = "testdeploy";

    /**
     * Operate key of the Donothing operation that triggers the version diff in
     * `beforeDoOperation`.
     */
    private static final String OPERATE = "operate";
    /**
     * Param names the diff form reads: lastDym carries the selected version's XML and baseDym the
     * current metadata's XML.
     */
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";
    private static final String CLOSE = "close";
    private static final String RESTORE = "restore";
    private static final String XML = "xml";
    private static final String STATUS = "status";
    private static final String MESSAGE = "message";
    private static final String SUCCESS = "success";
    private static final String ERROR = "error";
    /**
     * Ties the confirm dialog opened in `restoreMeta` to the branch in `confirmCallBack`; both
     * must use the same id.
     */
    private static final String RESTORE_CONFIRM_CALLBACK = "restoreConfirmCallBack";
    private static final String BOS_DEVP_METAMERGE = "bos_devp_metadatadiff";


    /**
     * Only the close and restore buttons are wired here; `click` tells them apart by control key.
     */
    @Override
    public void registerListener(EventObject e) {
        // 给按钮添加事件
        this.addClickListeners(new String[] {CLOSE, RESTORE});
    }

    @Override
    public void afterBindData(EventObject e) {
        // 从设计器打开历史版本时，隐藏过滤面板并监听行点击
        if(this.isDesignerMetaLog()) {
            this.getView().setVisible(false, "filtercontainerap", "");
            BillList billList = (BillList)this.getControl("billlistap");
            // The row click listener is added only in designer mode, the same condition that hides
            // the filter panel.
            billList.addListRowClickListener(this);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 给列表设置过滤条件
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Without designerMetaLog set to "true", no filter is added and the list shows whatever
        // its default query returns.
        String designerMetaLog = (String)parameter.getCustomParam("designerMetaLog");
        if (TRUE.equals(designerMetaLog)) {
            String bizExt = (String)parameter.getCustomParam("bizext");
            String id = (String)parameter.getCustomParam("id");
            // Example: bizext "true" with bizObjExtKey "testsave" yields two filters,
            // entryentity.metaid = id and type = the BizObjExtSave value, so only extension save
            // records for that form remain.
            e.getQFilters().add(new QFilter("entryentity.metaid", "=", id));
            // Type values are turned into strings because the filters compare the type field
            // against strings.
            List<String> types = Arrays.asList(String.valueOf(MetaLogType.BizObjExtDeploy.getValue()), String.valueOf(MetaLogType.FormDesign.getValue()));
            if(TRUE.equals(bizExt)) {
                // 从业务对象扩展过来，扩展屏蔽其他的单据视图元数据(表单设计和业务对象扩展——部署)
                String bizOperateKey = (String)parameter.getCustomParam(BIZ_OPERATE_KEY);
                if(TEST_SAVE.equals(bizOperateKey)) {
                    e.getQFilters().add(new QFilter("type", "=", String.valueOf(MetaLogType.BizObjExtSave.getValue())));    // 保存
                }else if (TEST_DEPLOY.equals(bizOperateKey)) {
                    e.getQFilters().add(new QFilter("type", "in", types));    // 部署
                }
            }else {
                // 从表单设计过来
                e.getQFilters().add(new QFilter("type", "in", types));    // 部署
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 将选中版本与当前元数据进行比对
        if (args.getSource() instanceof Donothing) {
            Donothing donothing = (Donothing) args.getSource();
            String operateKey = donothing.getOperateKey();
            if (OPERATE.equals(operateKey)) {
                String formId = (String)this.getView().getFormShowParameter().getCustomParam("id");
                long newCommitId;
                String xml;
                // Both branches produce the current metadata's version and XML; the extension
                // branch takes them from the deployed metadata and its deploy file content.
                if (this.isBizObjExt()) {
                    // 业务对象扩展
                    DeployMetadata bizObjExtMetadata = MetadataDao.getBizObjExtMetadata(formId);
                    newCommitId = bizObjExtMetadata.getVersion();
                    xml = bizObjExtMetadata.toDeployFile("").getFileContent();
                } else {
                    // 表单设计
                    xml = MetaLogDao.getXmlById(formId);
                    newCommitId = MetaLogDao.getVersionById(formId);
                }

                BillList billList = (BillList)this.getControl("billlistap");
                // Only the first selected row is compared. With no selection, a tip is shown and
                // no form opens.
                if (billList.getSelectedRows().size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中一条记录。", "MetaDataLogRestorePlugin_1", "bos-designer-plugin", new Object[0]));
                    return;
                }
                // The entry primary key of the first selected row is cast to Long and used to load
                // that version's log record.
                Long id = (Long)billList.getSelectedRows().get(0).getEntryPrimaryKeyValue();
                MetaLog metaLog = MetaLogDao.getDataById(id);
                String currentXml = metaLog.getXml();
                long oldCommitId = metaLog.getVersion();

                // 非打印模板且选中版本的xml不为空时显示树形比对，否则不显示
                if (!this.isPrintModel() && !StringUtils.isBlank(currentXml)) {
                    this.showMerge(currentXml, xml, oldCommitId, newCommitId, "false");
                } else {
                    this.showMerge(currentXml, xml, oldCommitId, newCommitId, "true");
                }
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        // 还原分为还原表单设计 和 业务对象扩展两种
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        Map<String, Object> result = new HashMap<>();
        if ("close".equals(key)) {
            result.put("action", "close");
            this.getView().returnDataToParent(result);
            this.getView().close();
        }else if ("restore".equals(key)) {
            // Restore only starts the flow; the deploy itself happens after the user confirms.
            this.restoreMeta();
        }
    }

    /**
     * 进行还原，获取相应的扩展元数据，还原到数据库
     */
    private void restoreMeta() {
        // Any failing environment check has already shown its own error, so this returns silently.
        if (!isCanRestore()) {
            return;
        } else {
            // 数据列表插件，获取选中的第一条数据
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() < 1) {
                // 显示未选中提示
                this.getView().showTipNotification(ResManager.loadKDString("请先选中一条记录。", "MetaDataLogRestorePlugin_1", "bos-designer-plugin", new Object[0]));
                return;
            }
            Long pkId = (Long)billList.getSelectedRows().get(0).getEntryPrimaryKeyValue();
            MetaLog metaLog = MetaLogDao.getDataById(pkId);
            String xml = metaLog.getXml();
            // The XML is cached because the confirm dialog answers in a later request;
            // `confirmCallBack` reads this key back.
            this.getPageCache().put(XML, xml);
            String id = (String)this.getView().getFormShowParameter().getCustomParam("id");
            Map<String, String> res = MetaLogDao.getAppIdAndUnitId(id);
            // Stops before the confirm dialog when no app or unit ids come back for the form id.
            if (StringUtils.isBlank(res)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前表单所属分组或应用不能为空。", "MetaDataLogRestorePlugin_2", "bos-designer-plugin", new Object[0]));
                return;
            }
            String bizAppId = (String)res.get("bizAppId");
            String bizUnitId = (String)res.get("bizUnitId");
            // The cached app and unit ids are used only by the form design branch of the deploy.
            this.getPageCache().put("bizAppId", bizAppId);
            this.getPageCache().put("bizUnitId", bizUnitId);
            this.getView().showConfirm(ResManager.loadKDString("确定要将当前版本元数据还原至数据库吗？", "MetaDataLogRestorePlugin_3", "bos-designer-plugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("restoreConfirmCallBack"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // A No answer or another callback id does nothing, leaving the view open and the cache as
        // it is.
        if (RESTORE_CONFIRM_CALLBACK.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            // 获取还原前保存到页面缓存中的xml
            String id = (String)this.getView().getFormShowParameter().getCustomParam("id");
            String bizAppId = (String)this.getPageCache().get("bizAppId");
            String bizUnitId = (String)this.getPageCache().get("bizUnitId");
            String xml = (String)this.getPageCache().get(XML);
            Map<String, Object> result = new HashMap<>(2);
            result.put("action", RESTORE);

            // Any exception during deploy or logging becomes status "error" with its message; in
            // both outcomes the result map is returned to the parent and the view closes.
            try {
                if (this.isBizObjExt()) {
                    // 业务对象扩展
                    MetaLogDao.deployBizExtMetadata(xml);
                } else {
                    // 表单设计
                    MetadataDao.deployMetadata(xml, bizUnitId, bizAppId);
                    // Form design restores also rebuild the runtime metadata for the same id after
                    // deploying.
                    MetadataDao.rebuildRuntimeMetaById(id);
                }
                // `writeLog` catches its own exceptions, so a logging failure still reports status
                // "success".
                writeLog(id, MetadataDao.getNumberById(id));
                result.put("status", "success");
            } catch (Exception e) {
                log.error(e);
                result.put("status", "error");
                result.put("message", e.getMessage());
            }

            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    /**
     * Opens the diff form modally; oldCommitId and lastDym describe the selected version, while
     * newCommitId and baseDym describe the current metadata.
     */
    private void showMerge(String lastXml, String currentXml, long oldCommitId, long newCommitId, String isNotShowTree) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_DEVP_METAMERGE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("newCommitId", String.valueOf(newCommitId));
        parameter.setCustomParam("oldCommitId", String.valueOf(oldCommitId));
        parameter.setCustomParam(LAST_DYM, lastXml);
        parameter.setCustomParam(BASE_DYM, currentXml);
        String number;
        // The form number is looked up and passed only when the tree is hidden.
        if (StringUtils.equals(TRUE, isNotShowTree)) {
            String id = (String)this.getView().getFormShowParameter().getCustomParam("id");
            number = MetadataDao.getNumberById(id);
            parameter.setCustomParam("number", number);
        }

        parameter.setCustomParam("isNotShowTree", isNotShowTree);
        this.getView().showForm(parameter);
    }

    /**
     * Records the restore as a new log entry with a fresh global id; extensions log as
     * BizObjExtSave and form designs as FormDesign, both with meta type Form.
     */
    private void writeLog(String formId, String formNumber) {
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService)ServiceFactory.getService(MetadataLogService.class);
            if (isBizObjExt()) {
                logService.addMetaLog(formId, formNumber, MetaLogType.BizObjExtSave.getValue(), fid, MetaType.Form.getValue());
            } else {
                logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid, MetaType.Form.getValue());
            }
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }

    private boolean isPrintModel() {
        return TRUE.equals(this.getView().getFormShowParameter().getCustomParam("isPrintModel"));
    }

    private boolean isDesignerMetaLog() {
        return TRUE.equals(this.getView().getFormShowParameter().getCustomParam("designerMetaLog"));
    }

    private boolean isBizObjExt() {
        return TRUE.equals(this.getView().getFormShowParameter().getCustomParam("bizext"));
    }

    /**
     * Checks the show parameter flags in order: gray, prod, deploy, currentIsvIsBank, then
     * isvIsSame. The first blocking one shows its error and returns false. Each flag is cast and
     * unboxed as a Boolean, so the opener must supply all five.
     */
    private boolean isCanRestore() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        boolean gray = (Boolean)parameter.getCustomParam("gray");
        if (gray) {
            String errorMsg = ResManager.loadKDString("灰度功能不允许编辑元数据。", "FormDesignerPlugin_32", "bos-designer-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        boolean prod = (Boolean)parameter.getCustomParam("prod");
        if (prod) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "FormDesignerPlugin_28", "bos-designer-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        boolean deploy = (Boolean)parameter.getCustomParam("deploy");
        if (deploy) {
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "FormDesignerPlugin_31", "bos-designer-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        boolean currentIsv = (Boolean)parameter.getCustomParam("currentIsvIsBank");
        if (currentIsv) {
            String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "MetaDataLogRestorePlugin_4", "bos-designer-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        boolean isvIsSame = (Boolean)parameter.getCustomParam("isvIsSame");
        // The sense is reversed here: restore is allowed only when isvIsSame is true.
        if (!isvIsSame) {
            String errorMsg = ResManager.loadKDString("资源不属于当前开发商，请通过开发平台应用和资源扩展按钮扩展后再进行编辑。", "FormDesignerPlugin_27", "bos-designer-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        } else {
            return true;
        }
    }

}
