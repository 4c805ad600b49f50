/*
 * Lets a tenant configure its login page: text and image fields, a list of links, and an optional
 * zip of custom front-end files, all stored through LoginMCServiceUtil under one key for config
 * values and one for the file list. When a new form opens, afterCreateNewData loads stored values
 * into the model and page cache, and afterBindData binds the stored file list to the attachment
 * panel. Uploads are validated in afterUpload, and the result is recorded in the page cache. The
 * page cache is the state shared between events: it carries the file JSON, the validation flag and
 * its message, the link data and the advanced-panel status. save2MC runs from the save button; it
 * writes files first and then config values, and it stops at the first stage that fails.
 */
package kd.bos.devportal.plugin;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.util.LoginMCServiceUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 租户登录配置插件
 */
public class TenantLoginConfigPlugin extends AbstractFormPlugin implements UploadListener {
    private static Log logger = LogFactory.getLog(TenantLoginConfigPlugin.class);
    /**
     * 国际化参数
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * 高级设置
     */
    private static final String ADVCLOSE = "advclose";
    /**
     * 高级设置
     */
    private static final String ADVOPEN = "advopen";
    /**
     * 高级设置
     */
    private static final String ADVLABEL = "advlabel";
    /**
     * 自定义文件的缓存key
     */
    private static final String FILE_KEY = "_tenant_login_config_files_";
    /**
     * 自定义配置值的缓存key
     */
    private static final String CONFIG_KEY = "_tenant_login_config_values_";
    /**
     * 页签文字
     */
    private static final String TAB_WORD = "tabword";

    /**
     * 背景图片
     */
    private static final String BG_IMG = "bgimg";

    /**
     * 微标
     */
    private static final String LOGO_IMG = "logoimg";

    /**
     * 页签图标
     */
    private static final String TAB_IMG = "tabimg";

    /**
     * 左上角Logo图片
     */
    private static final String LEFT_TOP_LOGO_IMG = "lefttoplogoimg";

    /**
     * 账号类型描述
     */
    private static final String ACCOUNT_TYPE_DESC = "accounttypedesc";

    /**
     * 欢迎信息
     */
    private static final String WELCOME_MSG = "welcomemsg";

    /**
     * 账号输入提示描述
     */
    private static final String ACCOUNT_PLACEHOLDER = "accountplaceholder";

    /**
     * 忘记密码
     */
    private static final String RESET_PD = "resetpwd";
    /**
     * 隐藏忘记密码
     */
    private static final String HIDDEN_RESET_PD = "hiddenresetpwd";
    /**
     * 链接设置
     */
    private static final String LINK_DATA = "linkdata";
    /**
     * 上传文件
     */
    private static final String ATTACH_FILES = "attachfiles";

    /**
     * 根目录
     */
    private static final String GLOBAL_PATH = "globalfiles";

    /**
     * 文件面板key
     */
    private static final String FILE_PANEL_KEY = "filepanel";
    /**
     * 账号或手机号
     */
    private static final String USER_NAME_PSW = "usernamepsw";
    /**
     * 文本类型的配置字段值，（用于批量保存和获取值的时候，方便使用）
     */
    private static final String[] wordTypeArray = new String[]{TAB_WORD, BG_IMG, LOGO_IMG, TAB_IMG, LEFT_TOP_LOGO_IMG, ACCOUNT_TYPE_DESC, WELCOME_MSG, ACCOUNT_PLACEHOLDER,  HIDDEN_RESET_PD, USER_NAME_PSW};

    /**
     * 校验的状态存入缓存中
     */
    private static final String VALIDATE = "validate";
    /**
     * 校验的提示语
     */
    private static final String VALIEDATA_TIPS = "validate_tips";

    /**
     * 高级设置面板key
     */
    private static final String ADV_SETTING_PANEL_KEY = "advsetting";

    /**
     * 高级设置面板状态的缓存key
     */
    private static final String ADV_SETTING_PANEL_STATUS = "__advsetting_status__";

    /**
     * 链接设置缓存key
     */
    private static final String LINK_KEY = "_tenantlogin_linksetting_";

    /**
     * 链接回显区域
     */
    private static final String LINK_ZOON_KEY = "linkzoon";

    /**
     * 自定义logo新增img标签url cache
     */
    private static final String URL_CACHE_KEY = "_custom_logo_url_";

    @Override
    public void registerListener(EventObject e) {
        // Save, the three advanced-setting controls and both link controls are each handled in
        // click; cancel is registered too but has no branch there.
        this.addClickListeners(new String[]{"save", "cancel", ADVLABEL,ADVCLOSE,ADVOPEN, LINK_ZOON_KEY, "linksettinglabel"});
        // Registering this plugin as the upload listener is what makes afterUpload and afterRemove
        // fire for the file panel.
        IAttachmentPanel filePanel = (IAttachmentPanel) this.getControl(FILE_PANEL_KEY);
        filePanel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {
        try {
            // The page cache copy is preferred, so an upload made in this session survives a
            // rebind; the stored value is the fallback. The literal "null" is the marker save2MC
            // writes when all files are removed, so it counts as empty here.
            String attachFileStrs = this.getPageCache().get(ATTACH_FILES);
            if (StringUtils.isEmpty(attachFileStrs) || "null".equals(attachFileStrs)) {
                attachFileStrs = LoginMCServiceUtil.getMcData(FILE_KEY);
            }
            if (StringUtils.isNotEmpty(attachFileStrs) && !"null".equals(attachFileStrs)) {
                List<Map<String, Object>> files = (List<Map<String,Object>>) SerializationUtils.fromJsonString(attachFileStrs,List.class);
                // Stored URLs may carry a session parameter; each one is stripped and re-encrypted
                // by replaceEnableSessionId before binding.
                files = attachNewSessionId(files);
                if(files != null && files.size()>0){
                    IAttachmentPanel filePanel = (IAttachmentPanel) this.getControl(FILE_PANEL_KEY);
                    filePanel.bindData(files);
                    // The cache keeps the string as it was read, without the URL rewriting applied
                    // to the bound list.
                    this.getPageCache().put(ATTACH_FILES, attachFileStrs);
                }
            }
        } catch (Exception e) {
            // Any failure, including JSON that does not parse as a list, is only logged and leaves
            // the panel unbound.
            logger.error("获取自定义文件数据异常",e);
        }
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        try {
            // The stored config is a flat JSON object from field key to string value, as written
            // by save2MC.
            String configData = LoginMCServiceUtil.getMcData(CONFIG_KEY);
            if (StringUtils.isNotEmpty(configData)) {
                Map<String,String> dataMap = (Map<String,String>)SerializationUtils.fromJsonString(configData, Map.class);
                dataMap.forEach((k,v) ->{
                    if(LINK_DATA.equals(k)){
                        // Link data is not a model field; it is kept in the page cache so the next
                        // save writes it back unchanged unless the link dialog replaces it.
                        this.getPageCache().put(LINK_KEY,v);
                    }else if(ACCOUNT_TYPE_DESC.equals(k) || ACCOUNT_PLACEHOLDER.equals(k) || TAB_WORD.equals(k)|| WELCOME_MSG.equals(k)){
                        if(v.contains("[") && v.contains("]")){ // 是多语字段
                            // Parses the bracketed key=value text that save2MC builds from a
                            // multilingual value, e.g. "[zh_CN=A, en_US=B]" becomes {zh_CN: A,
                            // en_US: B}; keys are trimmed, values are not.
                            String multiValue = v.substring(1, v.length() - 1);
                            String[] multivalueArr = multiValue.split(",");
                            Map<String, String> map = new HashMap<>();
                            for(String value : multivalueArr){
                                String[] valueArr = value.split("=");
                                if(valueArr.length == 2){
                                    map.put(StringUtils.trim(valueArr[0]), valueArr[1]);
                                }else {
                                    // A piece without a value, such as "en_US=" which splits into
                                    // just ["en_US"], maps that locale to an empty string.
                                    map.put(StringUtils.trim(valueArr[0]), "");
                                }
                            }
                            getModel().setValue(k, map);
                        }else {
                            getModel().setValue(k, v);
                        }
                    }else{
                        // Other keys, including the hidden-reset flag stored as "true" or "false",
                        // go to the model as the stored strings.
                        getModel().setValue(k, v);
                    }
                });
            }
        } catch (Exception e) {
            logger.error("获取登录配置异常",e);
        }
        String attachFileStrs = "";
        try {
            // The page cache is cleared first, so when nothing is stored, no file list from an
            // earlier state remains for afterBindData or save2MC.
            this.getPageCache().remove(ATTACH_FILES);
            attachFileStrs = LoginMCServiceUtil.getMcData(FILE_KEY);
        } catch (Exception e) {
            logger.error("获取自定义文件数据异常", e);
        }
        // Whether files are stored decides the initial advanced-panel state: open with the "hide"
        // label when files exist, otherwise closed.
        if (StringUtils.isNotEmpty(attachFileStrs) && !"null".equals(attachFileStrs)) {
            this.getPageCache().put(ATTACH_FILES, attachFileStrs);
            this.getPageCache().put(ADV_SETTING_PANEL_STATUS,"true");
            Label advSettingSwitch = this.getControl(ADVLABEL);
            advSettingSwitch.setText(ResManager.loadKDString("隐藏高级设置", "TenantLoginConfigPlugin_3", BOS_DEVPORTAL_PLUGIN,
                    new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[]{ADVCLOSE});
            this.getView().setVisible(Boolean.TRUE, new String[]{ADVOPEN});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {ADVOPEN,ADV_SETTING_PANEL_KEY});
            // Status "false" means the first click in click() opens the panel.
            this.getPageCache().put(ADV_SETTING_PANEL_STATUS,"false");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if ("save".equals(control.getKey())) {
            save2MC();
        } else if (ADVLABEL.equals(control.getKey()) || ADVOPEN.equals(control.getKey()) || ADVCLOSE.equals(control.getKey())){
            Label advSettingSwitch = this.getControl(ADVLABEL);
            // The status is a string in the page cache; a missing value parses as false, so a
            // click then opens the panel.
            String advPanelStatus = this.getPageCache().get(ADV_SETTING_PANEL_STATUS);
            if(Boolean.parseBoolean(advPanelStatus)){
                hideAdvSettingPanel();
                this.getPageCache().put(ADV_SETTING_PANEL_STATUS,"false");
                advSettingSwitch.setText(ResManager.loadKDString("高级设置", "TenantLoginConfigPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                // ADVCLOSE is visible while the panel is closed and ADVOPEN while it is open, so
                // exactly one of the two is shown after each toggle.
                this.getView().setVisible(Boolean.TRUE, new String[]{ADVCLOSE});
                this.getView().setVisible(Boolean.FALSE, new String[]{ADVOPEN});
            }else{
                showAdvSettingPanel();
                this.getPageCache().put(ADV_SETTING_PANEL_STATUS,"true");
                advSettingSwitch.setText(ResManager.loadKDString("隐藏高级设置", "TenantLoginConfigPlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                this.getView().setVisible(Boolean.FALSE, new String[]{ADVCLOSE});
                this.getView().setVisible(Boolean.TRUE, new String[]{ADVOPEN});
            }
        } else if(LINK_ZOON_KEY.equals(control.getKey()) || "linksettinglabel".equals(control.getKey())){
            showSettingForm();
        }
    }

    private void showSettingForm() {
        // Opens sys_linksetting as a modal dialog; the callback id "linksetting" is what
        // closedCallBack matches on.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sys_linksetting");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        CloseCallBack closeCallBack = new CloseCallBack(this, "linksetting");
        parameter.setCloseCallBack(closeCallBack);
        try {
            // The dialog is seeded from the stored config, not from LINK_KEY in the page cache, so
            // links returned by an earlier dialog but not yet saved are not passed back in.
            String configData = LoginMCServiceUtil.getMcData(CONFIG_KEY);
            if(StringUtils.isNotEmpty(configData)){
                Map<String,String> dataMap = (Map<String,String>)SerializationUtils.fromJsonString(configData, Map.class);
                String linkDataStr = dataMap.get(LINK_DATA);
                if(StringUtils.isNotEmpty(linkDataStr)){
                    List<Map<String, Object>> collection = (List<Map<String, Object>>) SerializationUtils.fromJsonString(linkDataStr,List.class);
                    parameter.setCustomParam("linkData",collection);
                }
            }
        } catch (Exception e) {
            // On failure the dialog still opens, just without link data.
            logger.error("获取链接数据异常",e);
        }
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if("linksetting".equals(evt.getActionId())){
            Map<String, Object> returnData = (Map<String, Object>)evt.getReturnData();
            if(returnData != null){
                // The dialog's returned map holds its values under "value", and the links under
                // "linkData" within that.
                Map<String, Object> data = (Map<String, Object>)returnData.get("value");
                DynamicObjectCollection collection = (DynamicObjectCollection)data.get("linkData");//保存并处理返回的数据！
                if(collection != null){
                    // The serialized collection is what save2MC later writes under "linkdata"; a
                    // null collection leaves the earlier link data in place.
                    this.getPageCache().put(LINK_KEY,SerializationUtils.toJsonString(collection));
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if(HIDDEN_RESET_PD.equals(propertyName)){
            // Reads the new value of the first change-set row; when the flag is checked, the
            // forgot-password control is hidden.
            boolean newValue = (boolean)e.getChangeSet()[0].getNewValue();
            this.getView().setVisible(!newValue, new String[] {RESET_PD});
        }
    }

    /**
     * 创建超级链接
     * @param key
     * @param name
     * @param url
     */
    private void createHyperLink(String key, String name, String url) {
        // Builds hyperlink metadata whose key doubles as its id, converts it to runtime control
        // metadata, and appends it to the link area container.
        Container linkZoon = this.getControl(LINK_ZOON_KEY);
        HyperlinkAp hyper = new HyperlinkAp();
        hyper.setKey(key);
        hyper.setId(key);
        hyper.setName(new LocaleString(name));
        hyper.setLinkUrl(url);
        Map<String, Object> runtimeMeta = hyper.createControl();
        List<Map<String,Object>> items = new ArrayList<>();
        items.add(runtimeMeta);
        linkZoon.addControls(items);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each uploaded item is a map with at least "url", "uid" and "name", as read by check and
        // save2MC.
        Object[] data = evt.getUrls();
        if (data != null && data.length > 0) {
            List<Object> newFileInfos = new ArrayList<>(Arrays.asList(data));
            // The result is stored as a string in VALIDATE, which save2MC reads to block saving
            // after a failed check.
            boolean validate = check(newFileInfos);
            this.getPageCache().put(VALIDATE, Boolean.toString(validate));
            if(validate){
                // A valid upload replaces the whole cached list with this batch. An invalid one
                // leaves the previous list in place, but VALIDATE "false" blocks saving until a
                // file is removed.
                this.getPageCache().put(ATTACH_FILES, SerializationUtils.toJsonString(newFileInfos));
            }
        }

    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Removing any file clears both the flag and the whole cached list, so the next save
        // clears all custom files unless another upload follows.
        this.getPageCache().remove(VALIDATE);
        this.getPageCache().remove(ATTACH_FILES);
    }

    /**
     * 校验
     * 1、必须包含js文件 index.js ,index_m.js
     * 2、文件后缀为js, css, html, jpg/jpeg, png, gif, tpl, svg, ico
     * @param newFileInfos
     * @return
     */
    private boolean check(List<Object> newFileInfos) {
        if(newFileInfos == null){
            return false;
        }
        Iterator<Object> it = newFileInfos.iterator();
        // 遍历新附件缓存
        while ((it.hasNext())){
            // Each item's url points into the temp file cache and is read as a zip.
            Map<String,Object> sourceData = (Map<String,Object>)it.next();
            // 获取缓存文件(zip包)中的有效数据
            List<FileInfo> fileInfos = getFileInfo((String) sourceData.get("url"));
            // An empty zip, a missing stream or a read error all fail the check; getFileInfo has
            // already shown the message.
            if(fileInfos.size() == 0){
                return false;
            }
            // 1、检查后缀名
            boolean check = checkSuffix(fileInfos);
            if(!check){ // 不合法的文件类型
                return false;
            }else{ // 2、检查是否包含js入口文件
                boolean existJS = checkExist(fileInfos);
                if(!existJS){
                    this.getView().showErrorNotification(ResManager.loadKDString("上传的压缩包根目录没有index.js或index_m.js入口文件，请处理", "TenantLoginConfigPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    this.getPageCache().put(VALIEDATA_TIPS, ResManager.loadKDString("上传的压缩包根目录没有index.js或index_m.js入口文件，请处理", "TenantLoginConfigPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 读取zip包中的文件信息
     * @param url
     */
    private List<FileInfo> getFileInfo(String url) {

        // Used as the title of the download-failure dialogs below.
        String failedTips = new LocaleString(ResManager.loadKDString("下载文件失败", "TenantLoginConfigPlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0])).toString();

        ZipEntry zipEntry = null;
        List<FileInfo> data = new ArrayList<>();
        try (InputStream in = this.getInputStreamByUrl(url);
             ZipInputStream zipInput = new ZipInputStream(in, StandardCharsets.UTF_8);) {
            if (in != null) {
                while ((zipEntry = zipInput.getNextEntry()) != null) {
                    // Directory entries are skipped, so a zip that holds only folders is treated
                    // as empty.
                    if(zipEntry.isDirectory()){
                        continue;
                    }
                    String fileFullPath = zipEntry.getName();
                    // The suffix runs from the last dot of the full path and keeps the dot:
                    // "css/app.min.css" gives ".css", while "README" gives null, which checkSuffix
                    // rejects.
                    int idx = fileFullPath.lastIndexOf('.');
                    String suffix = null;
                    if (idx != -1) {
                        suffix = fileFullPath.substring(idx, fileFullPath.length());
                    }
                    data.add(new FileInfo(fileFullPath, suffix, zipEntry));
                }
                if(data.size() == 0){
                    // The tip is cached so save2MC can show it again if the user tries to save.
                    this.getPageCache().put(VALIEDATA_TIPS,ResManager.loadKDString("上传了一个空的压缩包", "TenantLoginConfigPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                    this.getView().showErrorNotification(ResManager.loadKDString("上传了一个空的压缩包", "TenantLoginConfigPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                }
            } else {
                // A null stream shows the URL in an error dialog; data stays empty, so check
                // fails.
                this.getView().showErrMessage(String.format(ResManager.loadKDString("文件url: %s", "TenantLoginConfigPlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]), url), failedTips);
            }
        } catch (Exception e) {
            // On an exception, the entries read before the failure are still returned.
            logger.error(e);
            this.getView().showErrMessage(e.getMessage() + "\r\n" +  url, failedTips);
        }
        return data;
    }

    /**
     * 校验文件类型
     * @param fileInfos
     * @return
     */
    private boolean checkSuffix(List<FileInfo> fileInfos) {
        // The allowed set is rebuilt on each call; lookups lowercase the suffix, so "logo.PNG"
        // passes as ".png".
        Set<String> FILE_WHITE_LIST = new HashSet<>(10);
        FILE_WHITE_LIST.add(".js");
        FILE_WHITE_LIST.add(".css");
        FILE_WHITE_LIST.add(".html");
        FILE_WHITE_LIST.add(".tpl");
        FILE_WHITE_LIST.add(".png");
        FILE_WHITE_LIST.add(".jpg");
        FILE_WHITE_LIST.add(".jpeg");
        FILE_WHITE_LIST.add(".svg");
        FILE_WHITE_LIST.add(".gif");
        FILE_WHITE_LIST.add(".ico");
        for(FileInfo fileInfo: fileInfos){
            // The first disallowed entry stops the loop; its full path is shown and cached as the
            // tip for save2MC.
            if(fileInfo.getSuffix() == null || !FILE_WHITE_LIST.contains(fileInfo.getSuffix().toLowerCase())){
                String tips = String.format(ResManager.loadKDString("上传的压缩包包含了非法文件类型(%s)，请处理", "TenantLoginConfigPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]),fileInfo.getFullPath());
                this.getView().showErrorNotification(tips);
                this.getPageCache().put(VALIEDATA_TIPS, tips);
                return false;
            }
        }
        return true;
    }

    /**
     * 检查入口文件是否存在
     * @param fileInfos
     * @return
     */
    private boolean checkExist(List<FileInfo> fileInfos){
        List<String> fileNames = new ArrayList<>();
        fileInfos.forEach((fileInfo)->{
            fileNames.add(fileInfo.getFullPath());
        });
        // Compares exact full paths and requires both names, so both files must sit at the zip
        // root: "dist/index.js" does not match, and a zip with only index.js fails.
        return fileNames.containsAll(new ArrayList<>(Arrays.asList("index.js", "index_m.js")));
    }

    /**
     * Holds one non-directory zip entry as gathered by getFileInfo: its full path, its dotted
     * suffix or null, and the entry itself.
     */
    private static class FileInfo {
        /**
         * 全路径的文件名
         */
        private String fullPath;
        /**
         * 文件名后缀
         */
        private String suffix;
        /**
         * zip文件条目
         */
        private ZipEntry zipEntry;
        public FileInfo(String fullPath, String suffix, ZipEntry zipEntry) {
            this.fullPath = fullPath;
            this.suffix = suffix;
            this.zipEntry = zipEntry;
        }

        public String getFullPath() {
            return fullPath;
        }

        public void setFullPath(String fullPath) {
            this.fullPath = fullPath;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public ZipEntry getZipEntry() {
            return zipEntry;
        }

        public void setZipEntry(ZipEntry zipEntry) {
            this.zipEntry = zipEntry;
        }
    }

    /**
     * save tempfile to file service
     * @param tempUrl
     * @param uid
     * @param fileName
     * @return
     */
    private String save2FileService(String tempUrl, String uid, String fileName){
        // Only URLs recognised by isTempUrl are moved; any other URL is returned unchanged.
        if(isTempUrl(tempUrl)){
            IAttachmentModelProxy attachmentModelProxy = (IAttachmentModelProxy) ServiceFactory.getService(IAttachmentModelProxy.class);
            // Saves the temp file to the file service under this form's service app id and form id
            // with the given uid and name, URL-encodes the returned path, expands it to a full
            // attachment URL and encrypts that.
            return attachmentModelProxy.getEncreptURL(UrlService.getAttachmentFullUrl(encodeUrl(attachmentModelProxy.saveTempToFileService(tempUrl, this.getView().getFormShowParameter().getServiceAppId(),  this.getView().getFormShowParameter().getFormId(), uid, fileName))));
        }
        return tempUrl;
    }

    private boolean isTempUrl(String url){
        // A temp upload URL is recognised by the substring "configKey".
        return StringUtils.isNotEmpty(url) && url.contains("configKey");
    }

    /**
     * 获取缓存
     * @return
     */
    private LocalMemoryCache getCache() {
        // Local memory cache scoped to the current account, region "custLoginConfig", timeout
        // 1200, at most 50 items; save2MC only uses it to remove URL_CACHE_KEY.
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(1200);
        info.setMaxItemSize(50);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.getOrCreate().getAccountId(), "custLoginConfig", info);
    }

    /**
     * 保存
     */
    private void save2MC() {
        String validateFromPageCache = this.getPageCache().get(VALIDATE);
        // Only an explicit "false" blocks saving; an absent flag, as when there was no upload or
        // after a removal, lets the save go on.
        if (StringUtils.isNotEmpty(validateFromPageCache) && !Boolean.parseBoolean(validateFromPageCache)) {
            this.getView().showErrorNotification(this.getPageCache().get(VALIEDATA_TIPS));
            return;
        }
        try {
            String attachFiles = this.getPageCache().get(ATTACH_FILES);
            if(StringUtils.isNotEmpty(attachFiles)){
                List<Map<String,Object>> data = (List<Map<String,Object>>)SerializationUtils.fromJsonString(attachFiles, List.class);
                data.forEach(map ->{
                    String url = (String)map.get("url");
                    // Fresh uploads are moved to the file service; already stored URLs only have
                    // their session parameter stripped and are re-encrypted.
                    String newURL = isTempUrl(url) ? save2FileService(url, (String)map.get("uid"), (String)map.get("name")) : replaceEnableSessionId(url);
                    map.put("url",newURL);
                });
                // The file list is pushed to the web client service before the JSON is stored, so
                // a push failure leaves the stored list unchanged.
                setWebClientFiles(getListFile(data));
                String serialData = SerializationUtils.toJsonString(data);
                LoginMCServiceUtil.saveMcData(FILE_KEY, serialData);
                // The cache now holds the rewritten URLs, so a second save works from those
                // instead of the temp URLs.
                this.getPageCache().put(ATTACH_FILES,serialData);
            }else{
                // An empty list is pushed, and the "null" marker is stored so afterBindData and
                // afterCreateNewData treat the files as cleared.
                setWebClientFiles(null);
                // 用null字符串来清除所有文件缓存
                LoginMCServiceUtil.saveMcData(FILE_KEY, "null");
            }
        } catch (Exception e) {
            // A file-stage failure returns before the config stage, so text settings are not saved
            // either.
            logger.error(e);
            this.getView().showErrMessage(getErrorMsg(e), ResManager.loadKDString("保存失败", "TenantLoginConfigPlugin_7",BOS_DEVPORTAL_PLUGIN,new Object[]{}));
            return;
        }

        try {
            Map<String,String> data = new HashMap<>(wordTypeArray.length);
            for(String key: wordTypeArray){
                Object object = this.getModel().getValue(key);
                if(object instanceof OrmLocaleValue){
                    // A multilingual value is stored as its entry set's text, e.g. "[zh_CN=A,
                    // en_US=B]", the form afterCreateNewData parses back.
                    String valueOrm = ((OrmLocaleValue)this.getModel().getValue(key)).entrySet().toString();
                    data.put(key, StringUtils.trim(valueOrm));
                }else if(object instanceof String){
                    String value = (String)this.getModel().getValue(key);
                    data.put(key, StringUtils.trim(value));
                }else if(object instanceof Boolean){
                    boolean valueBoolean = (Boolean)object;
                    data.put(key, Boolean.toString(valueBoolean));
                }
            }
            String linkDataStr = this.getPageCache().get(LINK_KEY);
            // Link data is written only when the cache has it; afterCreateNewData caches the
            // stored links, so an unchanged link set carries over.
            if(StringUtils.isNotEmpty(linkDataStr)){
                data.put("linkdata", linkDataStr);
            }
            // Any value cached under the logo URL key for this account is dropped on each config
            // save.
            this.getCache().remove(URL_CACHE_KEY);
            // The stored config is replaced as a whole by this map, so keys not written here are
            // not kept.
            LoginMCServiceUtil.saveMcData(CONFIG_KEY, SerializationUtils.toJsonString(data));
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrMessage(getErrorMsg(e), ResManager.loadKDString("保存失败", "TenantLoginConfigPlugin_7",BOS_DEVPORTAL_PLUGIN,new Object[]{}));
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "TenantLoginConfigPlugin_8",BOS_DEVPORTAL_PLUGIN,new Object[]{}));
    }

    private String getUniqueId(String suffix) {
        // For tenant "t1" and suffix "attachfiles" this gives
        // "_tenant_login_config_t1_attachfiles".
        return "_tenant_login_config_" + RequestContext.get().getTenantId() + "_" + suffix;
    }

    private List<Map<String,Object>> getUnionCollectionWithPageCache(List<Object> newFileInfos) {
        // Returns the cached files whose uid does not appear among newFileInfos, or the immutable
        // empty list when none remain or nothing is cached.
        String filesFromCacheStr = this.getPageCache().get(ATTACH_FILES);
        if(StringUtils.isNotEmpty(filesFromCacheStr)) {
            List<Map<String,Object>> filesFromCache = (List<Map<String,Object>>)SerializationUtils.fromJsonString(filesFromCacheStr,List.class);
            Iterator<Map<String,Object>> it = filesFromCache.iterator();
            while (it.hasNext()){
                Map<String, Object> map = it.next();
                String oldFileId = (String)map.get("uid");
                newFileInfos.forEach(item ->{
                    Map<String,Object> sourceData = (Map<String,Object>)item;
                    if(oldFileId.equals(sourceData.get("uid"))){
                        // 过滤重复上传的文件
                        it.remove();
                    }
                });
            }
            return filesFromCache.size()>0 ? filesFromCache : Collections.EMPTY_LIST;
        }
        return Collections.EMPTY_LIST;
    }

    private void setWebClientFiles(List<File> listFile) throws Exception {
        // The request is identified by account id, ISV id, the tenant-scoped key and the tenant
        // id; a null list is sent as an empty list, which save2MC uses to clear the files.
        WebClientFiles client = new WebClientFiles();
        client.setDcid(RequestContext.get().getAccountId());
        client.setIsv(ISVServiceHelper.getISVInfo().getId());
        client.setKeys(getUniqueId(("attachfiles")));
        client.setTenantId(RequestContext.get().getTenantId());
        client.setFiles(listFile == null ? Collections.EMPTY_LIST : listFile);
        LoginMCServiceUtil.getMcService().setWebClientFiles(client);
    }

    private List<File> getListFile(List<Map<String,Object>> data) {
        // Maps each stored file to a web-client File placed under the global files folder on the
        // "FS" server type, marked for update, with its URL as the server path; null input gives
        // the immutable empty list.
        if(data != null){
            List<File> listFile = new ArrayList<>();
            data.forEach(item ->{
                String url = (String)item.get("url");
                String name = (String)item.get("name");
                File file = new File();
                file.setDestPath(GLOBAL_PATH);
                file.setName(name);
                file.setServerType("FS");
                file.setNeedUpdate(true);
                file.setFileServerPath(url);
                listFile.add(file);
            });
            return listFile;
        }
        return Collections.EMPTY_LIST;
    }

    private List<Map<String,Object>> attachNewSessionId(List<Map<String, Object>> data) {
        // URLs are rewritten in place, and the same list is returned; null or empty input is
        // returned as is.
        if(data != null && data.size() > 0){
            data.forEach((map)->{
                map.put("url", replaceEnableSessionId((String) map.get("url")));
            });
        }
        return data;
    }

    /**
     * 去掉url中的会话参数kdedcba，并重新加密url
     * @param url
     * @return
     */
    private String replaceEnableSessionId(String url) {
        // Null or empty input is returned unchanged.
        if(!StringUtils.isNotEmpty(url)){
            return url;
        }
        // Turning '?' into ';' lets one split isolate the query: "p?a=1&kdedcba=x" becomes
        // "p;a=1&kdedcba=x", whose second segment splits into "a=1" and "kdedcba=x".
        String _temp_url = url.replace('?', ';');
        String sessionIdStr = "";
        if(_temp_url.contains(";")){
            String[] arr = _temp_url.split(";")[1].split("&");
            for(String s: arr){
                if("kdedcba".equals(s.split("=")[0])){
                    sessionIdStr = s;
                    break;
                }
            }
        }
        // Removes the matched pair from the original URL and trims a trailing '&':
        // "p?a=1&kdedcba=x" becomes "p?a=1&" and then "p?a=1".
        String newUrl = url.replace(sessionIdStr, "");
        if(newUrl.endsWith("&")){
            newUrl = newUrl.substring(0, newUrl.length() - 1);
        }
        IAttachmentModelProxy attachmentModelProxy = (IAttachmentModelProxy) ServiceFactory.getService(IAttachmentModelProxy.class);
        // The URL is re-encrypted only when the parameter was found; otherwise the original URL
        // comes back untouched.
        return StringUtils.isNotEmpty(sessionIdStr) ? attachmentModelProxy.getEncreptURL(newUrl) : url;
    }

    private String encodeUrl(String url) {
        String newUrl = url;
        try {
            // Encodes the whole URL as one component, so "/a b" becomes "%2Fa+b"; on error the
            // original URL is returned after the message is shown.
            newUrl = StringUtils.isNotEmpty(url) ? URLEncoder.encode(url, StandardCharsets.UTF_8.name()) : url;
        } catch (UnsupportedEncodingException e) {
            logger.error(e);
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("url编码异常", "TenantLoginConfigPlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
        return newUrl;
    }

    private void hideAdvSettingPanel() {
        this.getView().setVisible(Boolean.FALSE, new String[] {ADV_SETTING_PANEL_KEY});
    }

    private void showAdvSettingPanel() {
        this.getView().setVisible(Boolean.TRUE, new String[] {ADV_SETTING_PANEL_KEY});
    }

    private String getErrorMsg(Exception e) {
        // For a KDException, the args are concatenated, then the message and the stack trace
        // message follow, each on a new line; other exceptions give just getMessage, which may be
        // null.
        if (e == null) {
            return "";
        }
        if (e instanceof KDException) {
            KDException kde = (KDException) e;
            Object[] args = kde.getArgs();
            StringBuilder buf = new StringBuilder();
            if (args != null && args.length > 0) {
                for (Object o : args) {
                    buf.append(o);
                }
            }
            buf.append("\r\n");
            buf.append(kde.getMessage());
            buf.append("\r\n");
            buf.append(kde.getStackTraceMessage());
            return buf.toString();
        }
        return e.getMessage();
    }

    private InputStream getInputStreamByUrl(String url) {
        // An empty URL gives null, which getFileInfo reports as a download failure.
        if (StringUtils.isNotEmpty(url)) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            return cache.getInputStream(url);
        }
        return null;
    }
}
