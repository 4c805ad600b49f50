/*
 * Backs a file-import form that takes one uploaded zip from the attachment panel and hands it to
 * DMImportAPI. The upload callback records the first uploaded file's name and temp URL in the page
 * cache. When the OK button is clicked, the code checks that an attachment exists, that none is
 * still uploading and that both cached values are present. It then streams the zip from the temp
 * file cache into importZip and validates the rows it passes back. A confirm dialog with callback
 * id "doclose" follows, and closing it returns "ok" to the parent and closes this view.
 */
package kd.bos.newdevportal.domaindefine;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.domaindefine.DMImportAPI;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;

import org.dom4j.DocumentException;

/**
 * 元模型文件导入
 *
 */
public class DMImportFilePlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String URL = "url";
    private static final String FILENAME = "filename";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    private static final String BTNOK = "btnok";

    private static Log log = LogFactory.getLog(DMImportFilePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel dbspanel = getView().getControl(ATTACHMENTPANELAP);
        dbspanel.addUploadListener(this);

        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Lower-casing with Locale.ENGLISH keeps the key comparison independent of the server's
        // default locale.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        if (BTNOK.equals(key)) {
            try {
                this.doImport();
            } catch (IOException | DocumentException e) {
                log.error("导入元模型失败。", e);
                String errorMsg = ResManager.loadKDString("导入信息获取失败。", "DMImportFilePlugin_4",
                        BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                DomainDefineBasePlugin.buildLog("bos_devp_dmimport",
                        ResManager.loadKDString("元模型导入", "DMImportFilePlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                        ResManager.loadKDString("元模型导入失败。", "DMImportFilePlugin_11", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
                getView().showErrorNotification(errorMsg + e.getMessage());
            } catch (KDException ex) {
                getView().showTipNotification(ex.getMessage());
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        if (evt == null) {

            this.getView().showErrorNotification(
                    ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "DMImportFilePlugin_1",
                            BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        // Only urls[0] is used, so with several files in one event only the first file's name and
        // url are cached.
        Object[] urls = evt.getUrls();
        if (null != urls && 0 != urls.length) {
            Map<?, ?> urlMsg = (Map) urls[0];
            String urlName = (String) urlMsg.get("name");
            String url = (String) urlMsg.get("url");
            getPageCache().put(FILENAME, urlName);
            getPageCache().put(URL, url);
            return;
        }
        this.getView().showErrorNotification(
                ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "DMImportFilePlugin_1",
                        BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
    }

    /**
     * An upload in progress is detected by a non-blank page-cache entry keyed "UploadingAtt" plus
     * the page id.
     */
    private boolean hasAttachmentUploading() {
        IPageCache cache = getView().getPageCache();
        String uploadingAttJson = cache.get("UploadingAtt" + getView().getPageId());
        return StringUtils.isNotBlank(uploadingAttJson);
    }

    private boolean isAttachmentEmpty() {
        AttachmentPanel panel = (AttachmentPanel) getView().getControl(ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        return attachmentData.isEmpty();
    }

    /**
     * The checks run in order: attachment present, no upload in progress, cached filename, then
     * cached URL. The first failing check shows a message and stops the rest.
     */
    private boolean check() {
        String noAttacthmentMsg = ResManager.loadKDString("请先上传附件。", "DMImportFilePlugin_2", BOS_DEVPORTAL_NEW_PLUGIN,
                new Object[0]);
        if (isAttachmentEmpty()) {
            this.getView().showTipNotification(noAttacthmentMsg);
            return false;
        }

        if (hasAttachmentUploading()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("附件上传中，请稍后再试。", "DMImportFilePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));

            return false;
        }

        // The panel can show a file while the cache lacks it, for example when upload() received
        // an empty URL list, so both cache keys are checked separately.
        String zipFileName = getPageCache().get(FILENAME);
        if (zipFileName == null) {
            this.getView().showErrorNotification(noAttacthmentMsg);
            return false;
        }

        String url = getPageCache().get(URL);
        if (null == url) {
            this.getView().showErrorNotification(noAttacthmentMsg);
            return false;
        }
        return true;
    }

    private void doImport() throws IOException, DocumentException {
        if (!check()) {
            return;
        }

        String zipFileName = getPageCache().get(FILENAME);
        // A non-blank name from the panel's first attachment wins over the name cached at upload
        // time.
        String newZipFileName = getAttachmentFileName();
        if (StringUtils.isNotBlank(newZipFileName)) {
            zipFileName=newZipFileName;
        }
        // The URL cached by upload() is the key used to read the uploaded bytes back from the temp
        // file cache.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = getPageCache().get(URL);
        DMImportAPI api = new DMImportAPI();
        // Try-with-resources closes the stream once importZip returns or throws.
        try (InputStream inStream = cache.getInputStream(url)) {
            // The "desc" field value is passed along with the zip, and onSave is passed as the
            // callback that receives rows as a List.
            api.importZip(zipFileName, (String)this.getModel().getValue("desc"), inStream, rows -> onSave((List) rows));
        }

        // The success dialog and the success log entry are reached only if importZip returns
        // without throwing.
        this.getView().showConfirm(ResManager.loadKDString("导入完成。", "DMImportFilePlugin_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
            MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("doclose"));
        DomainDefineBasePlugin.buildLog("bos_devp_dmimport",
                ResManager.loadKDString("元模型导入", "DMImportFilePlugin_5", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]),
                ResManager.loadKDString("元模型导入成功。", "DMImportFilePlugin_10", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
    }

    /**
     * Every row is validated before its cache is cleared, so the first invalid property row throws
     * and stops the loop.
     */
    private void onSave(List<DynamicObject> list) {
        for (DynamicObject row : list) {
            if (!check(row)) continue;
            removeDomainModelCache(row);
        }
    }

    /**
     * Returns true or throws. Only rows of entity bos_devp_properpty are checked; rows of any
     * other entity pass unchanged.
     */
    private boolean check(DynamicObject row) {
        if (row.getDataEntityType().getName().equals("bos_devp_properpty")) {
            String type = row.getString("type");
            if (!isValidateType(type)) {
                throw new KDException(BosErrorCode.bOS, new Object[]{ResManager.loadKDString("元素属性不合法。%1$s- %2$s",
                    "DMImportFilePlugin_9", BOS_DEVPORTAL_NEW_PLUGIN, new Object[]{row.getString("number"),
                        row.getString("name")})});
            }
        }
        return true;
    }

    /**
     * Whitelist of the property types that are accepted. Any other string, including a case
     * variant such as "Text", returns false.
     */
    private boolean isValidateType(String propertyType) {
        switch (propertyType) {
            case "text":
            case "dimension":
            case "checkbox":
            case "integer":
            case "color":
            case "slider":
            case "btnedit":
            case "combo":
            case "mcombo":
            case "refcombo":
            case "date":
            case "daterange":
            case "decimal":
            case "position":
            case "radius":
            case "ecombo":
            case "refmcombo":
                return true;
            default:
                return false;
        }
    }

    /**
     * Acts only on bos_devp_element rows and clears the DomainModelTypeFactory cache for each
     * model type id listed on the row.
     */
    private void removeDomainModelCache(DynamicObject row) {
        if (row.getDynamicObjectType().getName().equals("bos_devp_element")) {
            String modelTypeIds;
            // System elements take their ids from "modeltype"; other elements take them from
            // "applynumber".
            if (row.getBoolean("issys")) {
                modelTypeIds = row.getString("modeltype");
            } else {
                modelTypeIds = row.getString("applynumber");
            }

            if (StringUtils.isBlank(modelTypeIds)) {
                return;
            }

            // The value is treated as a comma-separated list with blank parts skipped, so "a,,b"
            // clears the cache for "a" and "b" only.
            String[] domainTypeIds = modelTypeIds.split(",");
            for (String domainTypeId : domainTypeIds) {
                if (StringUtils.isBlank(domainTypeId))
					continue;
                DomainModelTypeFactory.removeCache(domainTypeId);
            }
        }
    }
    /**
     * Returns "" when the panel holds no attachment, which doImport treats as blank and ignores.
     */
    private String getAttachmentFileName() {
        String name = "";
        AttachmentPanel panel = (AttachmentPanel) getView().getControl(ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        if (!attachmentData.isEmpty()) {
            Map<String, Object> files = attachmentData.get(0);
            name = (String) files.get("name");
        }
        return name;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("doclose".equals(event.getCallBackId())) {
            this.getView().returnDataToParent("ok");
            this.getView().close();
        }
    }

}
