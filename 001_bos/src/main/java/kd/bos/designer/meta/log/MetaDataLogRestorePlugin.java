/*
 * Shows the saved version history of one form's metadata, newest first, lets the user compare any
 * listed version with the currently deployed XML in a modal diff form, and restores a chosen
 * version. The page cache carries state between events: afterCreateNewData stores the form id and
 * newest version, hyperLinkClick reads them to open the diff, and click stores the selected XML
 * plus the app and unit ids. Restore runs in order: click passes the environment checks and shows
 * a Yes/No confirm, then confirmCallBack deploys the XML, rebuilds runtime metadata, writes a log
 * entry, returns a status map to the parent and closes.
 */
package kd.bos.designer.meta.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.util.ExceptionUtils;
import lombok.Data;

public class MetaDataLogRestorePlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private final static Log log = LogFactory.getLog(MetaDataLogRestorePlugin.class);
    private final static String ENTRY_ENTITY = "entryentity";
    private final static String VERSION = "version";
    private final static String ISV = "isv";
    private final static String OPERATOR = "operator";
    private final static String OPERATE_TIME = "operatetime";
    private final static String OPERATE = "operate";
    private final static String IS_COMPARE = "iscompare";
    private final static String BTN_OK = "btnok";
    private final static String ID = "id";
    private final static String XML = "xml";
    private final static String LAST_DYM = "lastDym";
    private final static String BASE_DYM = "baseDym";
    private final static String CURRENT_INDEX = "currentIndex";
    private final static String STATUS = "status";
    private final static String MESSAGE = "message";
    private final static String SUCCESS = "success";
    private final static String ERROR = "error";
    private final static String MODE_TYPE = "modelType";
    private final static String BOS_DEVP_METAMERGE = "bos_devp_metadatadiff";
    private final static String RESTORE_CONFIRM_CALLBACK = "restoreConfirmCallBack";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void initialize() {
        // Registered at initialize so each row's render data passes through packageData, which can
        // hide that row's compare link.
        EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY);
        entryGrid.addPackageDataListener(this::packageData);
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_OK);
        EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 在界面初始化之后，验证界面参数并加载日志列表。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //1、参数验证
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String id = (String) parameter.getCustomParam(ID);
        // Without an id nothing is cached or loaded, so the grid stays empty and hyperLinkClick
        // returns early.
        if (StringUtils.isBlank(id)) {
            return;
        }

        this.getPageCache().put(ID, id);
        //倒序查询列表
        List<MetaLog> metaLog = this.getMetaLog(id);
        // An empty history leaves the grid empty and newCommitId unset.
        if (metaLog.size() < 1) {
            return;
        }
        //当前最新版本 ， 用作历史版本点击
        this.getPageCache().put("newCommitId", String.valueOf(metaLog.get(0).getVersion()));
        this.initEntry(metaLog);
    }

    private void initEntry(List<MetaLog> metaLogs) {
        // Existing rows are cleared first, so the new rows are numbered from 0 and each index can
        // be used directly as a position in metaLogs.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        //创建行
        int[] indexes = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, metaLogs.size());
        //当前部署的元数据，与之相同的行不可比较
        String id = this.getPageCache().get(ID);
        // The deployed XML is loaded once and compared with every row.
        String xml = this.getXmlById(id);
        for (int index : indexes) {
            MetaLog metaLog = metaLogs.get(index);
            //设置值
            this.getModel().setValue(OPERATOR, metaLog.getOperator(), index);
            this.getModel().setValue(VERSION, metaLog.getVersion(), index);
            this.getModel().setValue(ISV, metaLog.getIsv(), index);
            this.getModel().setValue(OPERATE_TIME, metaLog.getOperateTime(), index);
            this.getModel().setValue(XML, metaLog.getXml(), index);
            this.getModel().setValue(OPERATE, ResManager.loadKDString("比较", "MetaDataLogRestorePlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]), index);
            // A row whose XML equals the deployed XML is marked non-comparable, because comparing
            // it would show no differences; other rows keep the field's default value.
            if (xml != null && xml.equals(metaLog.getXml())) {
                this.getModel().setValue(IS_COMPARE, false, index);
            }
        }
        this.getView().updateView(ENTRY_ENTITY);
    }


    private void packageData(PackageDataEvent event) {
        // Rows whose iscompare is false get the operate column added to the no-link keys, so no
        // compare hyperlink is rendered for them.
        boolean isBase = (boolean) event.getRowData().get(IS_COMPARE);
        if (!isBase) {
            event.getNoLinkKey().add(OPERATE);
        }
    }

    /**
     * 比较事件
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (OPERATE.equals(fieldName)) {
            //与当前部署的元数据比较
            String id = this.getPageCache().get(ID);
            if (StringUtils.isBlank(id)) {
                return;
            }
            // The deployed XML is fetched again at click time instead of being cached.
            String xml = this.getXmlById(id);
            int rowIndex = evt.getRowIndex();
            this.getPageCache().put(CURRENT_INDEX, String.valueOf(rowIndex));

            //变更
            String currentXml = (String) this.getModel().getValue(XML, rowIndex);
            // The version cell holds the long set in initEntry and is sent to the diff form as
            // oldCommitId.
            long oldCommit = (long) this.getModel().getValue(VERSION, rowIndex);

            // For print models the diff form gets "true", which also makes showMerge pass the form
            // number.
            if (isPrintModel()) {
                this.showMerge(currentXml, xml, oldCommit, "true");
            } else {
                this.showMerge(currentXml, xml, oldCommit, "false");
            }

        }
    }

    /**
     * 是否为打印模型
     */
    private boolean isPrintModel() {
        // The cached modelType is checked first; otherwise the designer metadata is loaded in the
        // request language. Any exception is logged and treated as not a print model.
        try {
            String modelType = getPageCache().get(MODE_TYPE);
            if (StringUtils.isNotBlank(modelType) && "PrintModel".equals(modelType)) {
                return true;
            }
            FormShowParameter showParameter = getView().getFormShowParameter();
            String id = (String) showParameter.getCustomParam(ID);
            Map<String, Object> content = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
            if (content == null || content.get(MODE_TYPE) == null) {
                return false;
            }
            return "PrintModel".equals(content.get(MODE_TYPE).toString());
        } catch (Exception e) {
            log.error("旧打印设计器判断是否是打印模型出现异常:",e);
        }
        return false;
    }

    private String getXmlById(String id) {
        List<DeployFile> deployFiles = MetadataDao.getFormDeployFile(id);
        // Only the first deploy file is used, so this requires at least one deploy file for the
        // id.
        return deployFiles.get(0).getFileContent();
    }

    /**
     * lastXml is the historical row's XML and currentXml is the deployed one; they are sent as
     * lastDym and baseDym.
     */
    private void showMerge(String lastXml, String currentXml, long oldCommitId, String isNotShowTree) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_DEVP_METAMERGE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        String newCommitId = this.getPageCache().get("newCommitId");

        parameter.setCustomParam("newCommitId", newCommitId);
        parameter.setCustomParam("oldCommitId", String.valueOf(oldCommitId));

        parameter.setCustomParam(LAST_DYM, lastXml);
        parameter.setCustomParam(BASE_DYM, currentXml);

        if(StringUtils.equals("true",isNotShowTree)){
            String id = this.getPageCache().get(ID);
            String number = MetadataDao.getNumberById(id);
            parameter.setCustomParam("number", number);
        }

        parameter.setCustomParam("isNotShowTree", isNotShowTree);
        this.getView().showForm(parameter);
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {

            // The environment checks run before the selection is read, so a blocked environment
            // only shows its error.
            if (!isCanRestore()){
                return;
            }

            //加载选择行
            EntryGrid entryGrid  = this.getView().getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中一条记录。","MetaDataLogRestorePlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
                return;
            }
            // Only the first selected row is restored, even when several rows are selected.
            String xml = (String) this.getModel().getValue(XML, selectRows[0]);

            this.getPageCache().put(XML, xml);

            //验证当前的元数据信息是否合法
            String id = this.getPageCache().get(ID);
            Map<String, String> res = this.getAppIdAndUnitId(id);
            // getAppIdAndUnitId returns null when the form has no app/unit relation row; in that
            // case a tip is shown and the restore stops.
            if (StringUtils.isBlank(res)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前表单所属分组或者应用为空。","MetaDataLogRestorePlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));
                return;
            }

            String bizAppId = res.get("bizAppId");
            String bizUnitId = res.get("bizUnitId");

            // The confirm answer arrives in a later event, so everything deployMetadata needs is
            // kept in the page cache.
            this.getPageCache().put("bizAppId", bizAppId);
            this.getPageCache().put("bizUnitId", bizUnitId);
            this.getView().showConfirm(ResManager.loadKDString("确定要将当前版本元数据还原至数据库吗？","MetaDataLogRestorePlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(RESTORE_CONFIRM_CALLBACK));
        }
    }

    /**
     * Reads opener-supplied flags in a fixed order; the first blocking one shows its error and
     * returns false. Each flag is unboxed to a primitive boolean, so it must be present as a
     * Boolean.
     */
    private boolean isCanRestore(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        //灰度环境不能编辑元数据信息
        boolean gray = (boolean) parameter.getCustomParam("gray");
        if(gray){
            String errorMsg = ResManager.loadKDString("灰度功能不允许编辑元数据。", "FormDesignerPlugin_32",
                    BOS_DESIGNER_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        //生产环境暂不允许编辑元数据
        boolean prod = (boolean) parameter.getCustomParam("prod");
        if(prod){
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "FormDesignerPlugin_28",
                    BOS_DESIGNER_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        //平台正在进行升级，暂不允许编辑元数据信息
        boolean deploy = (boolean) parameter.getCustomParam("deploy");
        if(deploy){
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "FormDesignerPlugin_31",
                    BOS_DESIGNER_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        //数据中心未注册开发商
        boolean currentIsv = (boolean) parameter.getCustomParam("currentIsvIsBank");
        // A true currentIsvIsBank means no developer is registered for the data center.
        if(currentIsv){
            String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "MetaDataLogRestorePlugin_4",
                    BOS_DESIGNER_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        //isv不相等
        boolean isvIsSame = (boolean) parameter.getCustomParam("isvIsSame");
        // Restore is allowed only when the resource belongs to the current developer.
        if(!isvIsSame){
            String errorMsg = ResManager.loadKDString("资源不属于当前开发商，请通过开发平台应用和资源扩展按钮扩展后再进行编辑。", "FormDesignerPlugin_27",
                    BOS_DESIGNER_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        return true;
    }


    /**
     * 确认回调
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (RESTORE_CONFIRM_CALLBACK.equals(event.getCallBackId())) {
            //根据点击的按钮不同做不同处理
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                //元数据信息id
                String id = this.getPageCache().get(ID);
                //所属应用、分组
                String bizAppId = this.getPageCache().get("bizAppId");
                String bizUnitId = this.getPageCache().get("bizUnitId");
                String xml = this.getPageCache().get(XML);
                Map<String, Object> result = new HashMap<>(2);
                try {
                    //覆盖元数据
                    MetadataDao.deployMetadata(xml, bizUnitId, bizAppId);
                    MetadataDao.rebuildRuntimeMetaById(id);
                    //写一笔日志
                    String number = MetadataDao.getNumberById(id);
                    // writeLog catches its own failures, so a logging error does not turn a
                    // successful restore into an error result.
                    writeLog(id, number);
                    result.put(STATUS, SUCCESS);
                    result.put(XML, xml);
                } catch (Exception e) {
                    // Any exception from deploy, rebuild or the number lookup is reported to the
                    // parent as an error status with its message.
                    result.put(STATUS, ERROR);
                    result.put(MESSAGE, e.getMessage());
                    log.error(e);
                }
                //关闭弹框，同时把xml返回
                this.getView().returnDataToParent(result);
                this.getView().close();
            }
        }
    }


    private void writeLog(String formId, String formNumber) {
        try {
            //生成全局日志id
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid, MetaType.Form.getValue());
        } catch (Exception e) {
            log.error("保存元数据日志失败，err："+ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }

    @Data
    static
    class MetaLog {

        public MetaLog() {

        }

        public MetaLog(long version, String isv, long operator, Date operateTime, String xml) {
            this.version = version;
            this.isv = isv;
            this.operator = operator;
            this.operateTime = operateTime;
            this.xml = xml;

        }

        private long version;
        private String isv;
        private long operator;
        private Date operateTime;
        private String xml;
    }

    private List<MetaLog> getMetaLog(String id) {
        // Joins each stored metadata version to its operation record by fid, keeps rows for the
        // given metadata id, and sorts them newest operation first.
        String sql = "select a.fmetaver , a.fdata , b.foperator , b.foperatetime , b.fisv "
                + "from t_log_metaversion a "
                + "join t_log_metaoperate b on a.fid = b.fid and a.fmetaid = ? order by b.foperatetime desc";
        SqlParameter[] params = new SqlParameter[]{
                new SqlParameter(":fmetaid", java.sql.Types.VARCHAR, id)
        };
        return DB.query(DBRoute.log, sql, params, rs -> {
            List<MetaLog> metaLogs = new ArrayList<>(10);
            // Columns are read by position, in the select list's order.
            while (rs.next()) {
                //版本信息
                long metaVer = rs.getLong(1);
                String xml = rs.getString(2);
                long operator = rs.getLong(3);
                Date operateTime = rs.getTimestamp(4);
                String isv = rs.getString(5);
                MetaLog metaLog = new MetaLog();
                metaLog.setIsv(isv);
                metaLog.setOperateTime(operateTime);
                metaLog.setOperator(operator);
                metaLog.setVersion(metaVer);
                metaLog.setXml(xml);
                metaLogs.add(metaLog);
            }
            return metaLogs;
        });
    }


    private Map<String, String> getAppIdAndUnitId(String id) {
        // The table name is a fixed constant inserted by format; the form id is bound as a
        // parameter.
        String sql = String.format("select fbizappid, fbizunitid from %s where fformid = ? ", "t_meta_bizunitrelform");
        SqlParameter[] params = new SqlParameter[]{
                new SqlParameter(":fformid", java.sql.Types.VARCHAR, id)
        };
        ResultSetHandler<Map<String, String>> action = (rs) -> {
            Map<String, String> res = new HashMap<>(2);
            // Only the first relation row is used; when there are no rows the handler returns null
            // instead of an empty map.
            if (rs.next()) {
                String bizAppId = rs.getString(1);
                String bizUnitId = rs.getString(2);
                res.put("bizAppId", bizAppId);
                res.put("bizUnitId", bizUnitId);
                return res;
            }
            return null;
        };
        // Runs on the meta route, while the version history comes from the log route.
        return DB.query(DBRoute.meta, sql, params, action);
    }
}
