/*
 * Builds and runs a dialog that exports an app's form metadata, script or unit-test record. On
 * open, afterCreateNewData reads the caller's custom parameters, fills the app and function-unit
 * names and one grid row for the item. For a main entity form it adds one row per related layout
 * form from the database. afterBindData then preselects rows, and the "confirm" click exports the
 * selection. The page-cache flag "includeLayout" links these steps: it is set while the grid is
 * filled and read again when selecting and exporting.
 */
package kd.bos.devportal.plugin;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.FileUtils;

/**
 * 导出业务单据元数据
 *
 */
public class BizExportSourcePlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Resource project key passed to every ResManager.loadKDString call for the localized grid
     * labels and messages.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final Log logger = LogFactory.getLog(BizExportSourcePlugin.class);
    /**
     * Root of the temporary export tree; exportPageSource builds a per-request folder under it and
     * deletes it afterwards.
     */
    private static final String USER_HOME = System.getProperty("user.home");
    private static final String DOWNLOADPATH = "KINGDEEDOWNLOAD";
    private static final String SUCCESS = "EXPORT_SUCCESS";
    private static final String SOURCENAME = "sourcename";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SOURCE_TYPE = "source_type";
    private static final String SOURCE_NAME = "source_name";
    /**
     * Grid field that holds the metadata, script or test id of each row; exportPageSource reads it
     * back to know which layout forms to export.
     */
    private static final String FIRCUSTOMVARIABLE = "fircustomvariable";


    @Override
    public void registerListener(EventObject e) {
        // Only the confirm button is registered, so click receives only this key.
        this.addClickListeners("confirm");
    }

    /**
     * 根据类型展示不同数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // One of "PAGE_TYPE", "SCRIPT_TYPE" or "UNITTEST_TYPE"; any other value leaves the grid
        // empty after the app and unit names are set.
        String sourceType = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // 表单元数据id
        String bizId = (String) this.getView().getFormShowParameter().getCustomParam("bizid");
        // 表单标识
        String bizNumber = (String) this.getView().getFormShowParameter().getCustomParam("bizformnumber");
        // 应用id
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        // 功能单元id
        String bizUnitId = (String) this.getView().getFormShowParameter().getCustomParam("bizunitid");
        // 是否包含布局
        Object showLayoutValue = this.getView().getFormShowParameter().getCustomParam("showLayout");
        // The parameter may arrive as a Boolean or as text; a missing value becomes the string
        // "null", which parses to false.
        boolean showlayout = showLayoutValue instanceof Boolean ? (boolean) showLayoutValue
                : Boolean.parseBoolean(String.valueOf(showLayoutValue));
        // 应用名称
        String bizAppName = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getName().getLocaleValue();
        // The function unit is looked up inside the given app, so both ids must match an existing
        // packet for the name below to load.
        AppFunctionPacketElement appFuncElement = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        // 功能单元名称
        String bizUnitName = appFuncElement.getName().getLocaleValue();
        // 设置 应用、功能单元
        this.getModel().setValue("appname", bizAppName);
        this.getModel().setValue("unitname", bizUnitName);
        // Form metadata path: the item may be a form or a print template, and the branch decides
        // whether layouts can be offered.
        if ("PAGE_TYPE".equals(sourceType)) {
            AbstractMetadata formMeta = MetadataDao.readMeta(bizId, MetaCategory.Form);
            LocaleString loaclName = null;
            String entityId = null;
            if (formMeta instanceof FormMetadata) {
                loaclName = ((FormMetadata) formMeta).getName();
                entityId = ((FormMetadata) formMeta).getEntityId();
                // 只有主实体才展示布局
                showlayout = showlayout && StringUtils.equals(formMeta.getId(), entityId);
            } else if (formMeta instanceof PrintMetadata) {
                loaclName = ((PrintMetadata) formMeta).getName();
                // Print templates never get layout rows.
                showlayout = false;
            }
            // Metadata of any other type has no name to show, so the grid stays empty and nothing
            // can be selected for export.
            if (loaclName == null) {
                return;
            }
            String formName = loaclName.getLocaleValue();
            this.getModel().setValue(SOURCENAME, formName);
            // Creates the single row 0 for the opened item; layout rows are appended after it.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 1);
            this.getModel().setValue(SOURCE_TYPE, ResManager.loadKDString("元数据", "BizExportSourcePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
            this.getModel().setValue(SOURCE_NAME, formName, 0);
            this.getModel().setValue(FIRCUSTOMVARIABLE, bizId, 0);
            this.getModel().setValue("seccustomvariable", bizNumber, 0);
            // The flag is set only here, so the later selection and export steps treat the grid as
            // "main form plus layouts" only for a main entity form.
            if (showlayout) {
                this.getPageCache().put("includeLayout", "true");
                // entityId is non-null here, because showlayout can only stay true in the
                // FormMetadata branch.
                addPageayout(entityId, bizAppId);
            }
        } else if ("SCRIPT_TYPE".equals(sourceType)) {
            // 脚本名称
            String formName = BusinessDataServiceHelper.loadSingleFromCache(bizId, "ide_pluginscript", "txt_scriptname").getString("txt_scriptname");
            // Script rows carry only the id; no form number is stored in the second variable.
            this.getModel().setValue(SOURCENAME, formName);
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 1);
            this.getModel().setValue(SOURCE_TYPE, ResManager.loadKDString("元数据", "BizExportSourcePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
            this.getModel().setValue(SOURCE_NAME, formName, 0);
            this.getModel().setValue(FIRCUSTOMVARIABLE, bizId, 0);
        } else if ("UNITTEST_TYPE".equals(sourceType)) {
            // 单元测试名称
            String formName = BusinessDataServiceHelper.loadSingleFromCache(bizId, "ide_unit_test_detail", "multi_txt_name").getString("multi_txt_name");
            this.getModel().setValue(SOURCENAME, formName);
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 1);
            // Same single-row layout as the script case, with a different type label.
            this.getModel().setValue(SOURCE_TYPE, ResManager.loadKDString("sql脚本", "BizExportSourcePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
            this.getModel().setValue(SOURCE_NAME, formName, 0);
            this.getModel().setValue(FIRCUSTOMVARIABLE, bizId, 0);
        }
    }

    /**
     * 加载同一实体下的布局页面数据
     */
    private void addPageayout(String entityId, String bizAppId) {
        // Layout forms may point at either the master id or the entity id, so both are resolved
        // and used in the query below.
        String masterId = MetadataDao.getMasterId(entityId);
        SqlBuilder builder = new SqlBuilder();
        // Selects bill and base form designs of the same app whose entity is the master or the
        // given entity, excluding the master form itself. Names are joined in the current
        // language, so fname is null when no translation row exists.
        builder.append("select t1.fnumber,t1.fmodeltype,t1.fmodifierid,t1.fmodifydate,t1.fid,t1.ftype,t1.fbizappid ,t1.fisv , t2.fname  from t_meta_formdesign t1  left join t_meta_formdesign_l t2 on t1.fid=t2.fid and t2.flocaleid = ? where ",
                new SqlParameter(":flocaleid", 12, Lang.get().toString())).appendIn("t1.fmodeltype", new String[]{"BillFormModel", "BaseFormModel"}).append(" and t1.fbizappid = ? ", new SqlParameter(":fbizappid", 12, bizAppId)).append(" and t1.fid != ?", new SqlParameter(":fid", 12, masterId)).append(" and ").appendIn("t1.fentityid", new String[]{masterId, entityId});
        // The callback turns each result row into a map keyed by the grid field names, so the loop
        // below can copy values across by key.
        List<Map<String, Object>> list = DB.query(DBRoute.meta, builder, (ResultSet rs) -> {
            List<Map<String, Object>> datas = new ArrayList(10);
            while (rs.next()) {
                Map<String, Object> map = new HashMap(7);
                map.put(SOURCENAME, rs.getString("fname"));
                map.put(SOURCE_TYPE, ResManager.loadKDString("元数据（布局）", "BizExportSourcePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                map.put(SOURCE_NAME, rs.getString("fname"));
                map.put(FIRCUSTOMVARIABLE, rs.getString("fid"));
                map.put("seccustomvariable", rs.getString("fnumber"));
                datas.add(map);
            }
            return datas;
        });
        if (list.isEmpty()){
            return;
        }
        // New rows are appended after the existing row 0; with two layouts found, rows is [1, 2]
        // and index starts at 1.
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, list.size());
        int index = rows[0];
        for (Map<String, Object> item : list) {
            this.getModel().setValue(SOURCE_TYPE, item.get(SOURCE_TYPE), index);
            this.getModel().setValue(SOURCE_NAME, item.get(SOURCE_NAME), index);
            this.getModel().setValue(FIRCUSTOMVARIABLE, item.get(FIRCUSTOMVARIABLE), index);
            ++index;
        }
    }

    /**
     * 默认全部选中，包含布局时只选中第一行
     */
    @Override
    public void afterBindData(EventObject e) {
        AbstractGrid grid = this.getControl(ENTRYENTITY);
        int count = this.getModel().getEntryRowCount(ENTRYENTITY);
        // Builds the list of every row index, e.g. [0, 1, 2] for three rows.
        int[] selectRows = new int[count];
        for (int i = 0; i < count; ++i) {
            selectRows[i] = i;
        }
        boolean hasLayout = Boolean.parseBoolean(this.getPageCache().get("includeLayout"));
        // With layouts present, only row 0 (the opened main form) is preselected and the user opts
        // in to each layout; otherwise every row is preselected.
        if (hasLayout && count > 0) {
            grid.selectRows(new int[]{0}, 0);
        } else {
            grid.selectRows(selectRows, 0);
        }

    }

    /**
     * 导出事件
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Keys are compared in lower case, so the registered key "confirm" matches however the
        // control key is cased.
        switch (c.getKey().toLowerCase()) {
            case "confirm":
                exportSource();
                break;
            default:
                break;
        }
    }

    /**
     * 导出所选数据
     */
    private void exportSource() {
        // 获取选择数据
        AbstractGrid grid = this.getControl(ENTRYENTITY);
        // 获取选择行下标
        int[] selectIndex = grid.getEntryState().getSelectedRows();
        // Nothing selected: a tip is shown for 2000 ms and no export starts.
        if (selectIndex.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的内容。", "BizExportSourcePlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]), 2000);
            return;
        }
        // 导出类型
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // 应用id
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        // 页面id
        String bizId = (String) this.getView().getFormShowParameter().getCustomParam("bizid");
        // 表单标识
        String bizNumber = (String) this.getView().getFormShowParameter().getCustomParam("bizformnumber");
        // Page exports write files locally and then zip them; script exports are handed entirely
        // to DevportalUtil with the current view.
        if ("PAGE_TYPE".equals(type)) {
            // 导出页面数据
            exportPageSource(bizAppId, selectIndex, bizId, bizNumber);
        } else if ("SCRIPT_TYPE".equals(type)) {
            // 导出脚本
            DevportalUtil.exportScriptCallBack(bizId, this.getView());
        }
    }

    /**
     * Exports the chosen form metadata into a per-request folder, zips it as <bizNumber>.zip,
     * publishes the zip as a temporary URL and opens it. It then deletes the folder, returns
     * SUCCESS to the parent view and closes the dialog.
     */
    private void exportPageSource(String bizAppId, int[] selectIndex, String bizId, String bizNumber) {
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        boolean hasLayout = Boolean.parseBoolean(this.getPageCache().get("includeLayout"));
        String bizAppNumber = appMeta.getNumber();
        String appVersion = appMeta.getAppElement().getVersion();
        String appNumberPath = USER_HOME + File.separator + DOWNLOADPATH + File.separator + bizAppNumber;
        // Hashing the request trace id gives a fixed-length hex folder name, so each request
        // writes into its own subfolder of the app folder.
        String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), Charsets.UTF_8).toString();
        String traceIdPath = appNumberPath + File.separator + traceIdHash;
        // For app "demo", version "1.0", the layout is
        // <home>/<DOWNLOADPATH>/demo/<hash>/datamodel/1.0/main/demo.
        String localPath = traceIdPath + File.separator + "datamodel" + File.separator + appVersion + File.separator + "main" + File.separator + bizAppNumber;
        List<File> fileList = new ArrayList();
        if (hasLayout) {
            // With layouts, each selected row's stored id is exported. Without them, only bizId is
            // exported whatever the selection, since the grid then holds just that item.
            for (int row : selectIndex) {
                String formPkid = (String) this.getModel().getValue(FIRCUSTOMVARIABLE, row);
                DevportalUtil.expFormMetadata(formPkid, localPath, "EXPORT_PAGE");
            }
        } else {
            DevportalUtil.expFormMetadata(bizId, localPath, "EXPORT_PAGE");
        }
        InputStream in = null;
        try {
            // The archive is then read back from localPath/<bizNumber>.zip, the name built on the
            // next line.
            DevportalUtil.zipFiles(bizNumber, localPath, fileList);
            String downloadFile = FileUtils.cleanString(localPath + File.separator + bizNumber + ".zip");
            Path downloadPath = Paths.get(DevportalUtil.checkFilePath(downloadFile));
            in = Files.newInputStream(downloadPath);
            // The zip is copied into the shared temp-file cache, and the returned URL is what the
            // browser downloads, so the local files can be removed right after.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(bizNumber + ".zip", in, 5000);
            this.getView().openUrl(urls);
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
            // The finally block still runs before this return, so the folder is cleaned up, but
            // the parent gets no SUCCESS and the dialog stays open showing the error.
            return;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                // Cleanup runs in finally, so the per-request folder is also removed after a
                // failed export; the paths pass through FileUtils.cleanString before
                // the File is built.
                String filePath = FileUtils.cleanString(traceIdPath);
                File traceIdFile = new File(filePath);
                // The app-level folder is removed only once it is empty, so export folders of
                // other requests for the same app are left in place.
                if (traceIdFile.exists()) {
                    AppUtils.deleteKd(traceIdFile);
                    String checkFilePath = FileUtils.cleanString(appNumberPath);
                    File appNumberFile = new File(checkFilePath);
                    if (appNumberFile.listFiles().length == 0) {
                        boolean appNumDelete = appNumberFile.delete();
                        if (appNumDelete) {
                            logger.info(appNumberFile + "delete:" + appNumDelete);
                        }
                    }
                }
            } catch (IOException ioExp) {
                logger.error(ioExp);
                AppUtils.addLog("bos_formmeta", "exportPageSource", ioExp.getMessage());
            }
        }
        // Reached only when the export succeeded; the parent receives "EXPORT_SUCCESS" before the
        // dialog closes.
        this.getView().returnDataToParent(SUCCESS);
        this.getView().close();
    }
}
