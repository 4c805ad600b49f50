// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/** What a form is opened with. */
public class FormShowParameter {
    private String formId;
    private String caption;
    private String appId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    /** The page id of the form to show: made when first asked, as the host gives each new page one. */
    public String getPageId() { if (pageId == null) pageId = java.util.UUID.randomUUID().toString().replace("-", ""); return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getParentFormId() { return parentFormId; }
    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public OpenStyle getOpenStyle() { return openStyle; }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> params) { customParams.putAll(params); }
    private FormConfig formConfig = new FormConfig();
    public FormConfig getFormConfig() { return formConfig; }
    /** A show parameter from a map: "formId" and the other entries as custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if ("formId".equals(e.getKey())) p.setFormId((String) e.getValue()); else p.setCustomParam(e.getKey(), e.getValue());
        }
        return p;
    }
    private String rootPageId;
    private boolean hasRight;
    public String getRootPageId() { return rootPageId; }
    public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }
    public boolean isHasRight() { return hasRight; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
    public void setOpenStyle(OpenStyle openStyle) { this.openStyle = openStyle; }
    private final Map<String, Object> clientParams = new HashMap<>();

    public void setClientParam(String key, Object value) { clientParams.put(key, value); }
    public Object getClientParam(String key) { return clientParams.get(key); }
    public Map<String, Object> getClientParams() { return clientParams; }
    private boolean showTitle = true;

    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }


    private kd.bos.bill.OperationStatus status = kd.bos.bill.OperationStatus.ADDNEW;
    public kd.bos.bill.OperationStatus getStatus() { return status; }
    public void setStatus(kd.bos.bill.OperationStatus status) { this.status = status; }
    /** Reads the form's configuration from its metadata. */
    public void initFormConfig() { FormConfig c = FormMetadataCache.getFormConfig(formId); if (c == null) { c = new FormConfig(); c.setCaption(new kd.bos.dataentity.entity.LocaleString(formId)); } formConfig = c; }
    private boolean showClose = true;
    public boolean isShowClose() { return showClose; }
    public void setShowClose(boolean showClose) { this.showClose = showClose; }
    /** The view of the form shown with this parameter (open in the host), or null. */
    public IFormView createView() {
        return standin.Host.current() == null ? null : standin.Host.current().view(getPageId());
    }
    public void setFormConfig(FormConfig formConfig) { this.formConfig = formConfig; }
    /** The app the form runs in (its custom parameter "ServiceAppId", else its configuration's app). */
    public String getServiceAppId() { Object id = getCustomParam("ServiceAppId"); return id != null ? id.toString() : formConfig == null ? null : formConfig.getAppId(); }
}
