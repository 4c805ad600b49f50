/*
 * Runs the designer's mobile preview dialog. When its data is created it reads the number and
 * modelType custom parameters and opens either a mobile list or a mobile bill form inside the
 * fmobilepreview iframe. It then fills the imgqrcode QR code and the labellink label.
 * createOpenUrl builds the standalone mobile address from the client context path, and the
 * btnopenurl button sends that same address to the client as an openUrl action.
 */
package kd.bos.designer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileListShowParameter;

public class MobilePreviewPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String MOBILE_CONFIG_ID = "mobileConfigId";
    private static final String BUSINESS_NUMBER = "businessNumber";
    private static final String BUSINESS_PK_ID = "businessPkId";

    @Override
    public void initialize() {
        // Registering here is what routes btnopenurl clicks to click below.
        Button btn = this.getControl("btnopenurl");
        btn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        if ("btnopenurl".equals(btn.getKey())) {
            // The URL is rebuilt on every click from the current custom parameters, and a blank
            // result sends no action.
            String url = createOpenUrl();
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            if (StringUtils.isNotBlank(url))
                proxy.addAction("openUrl", url);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String number = (String) this.getView().getFormShowParameter().getCustomParams().get("number");
        String modelType = (String) this.getView().getFormShowParameter().getCustomParams().get("modelType");
        // Both parameters must be non-null; otherwise no preview is opened and the QR code and
        // label stay unset.
        if (number != null && modelType != null) {
            // Any modelType other than MobileListModel, including MobileBillFormModel, takes the
            // bill branch.
            if ("MobileListModel".equals(modelType)) {
                MobileListShowParameter showParameter = new MobileListShowParameter();
                // The designed number becomes the list's bill form id, and the client parameter
                // preview is set to true.
                showParameter.setBillFormId(number);
                showParameter.getOpenStyle().setShowType(ShowType.IFrame);
                showParameter.getOpenStyle().setTargetKey("fmobilepreview");
                showParameter.setParentFormId(getView().getFormShowParameter().getParentFormId());
                showParameter.setClientParam("preview", true);
                FormConfig formConfig = FormMetadataCache.getMobListFormConfig(number);
                // Falls back to the default list form only when the cached config has no list form
                // id. Here, as in createOpenUrl, a blank id does not replace the default.
                if (formConfig != null && StringUtils.isNotBlank(formConfig.getListFormId()))
                    showParameter.setFormId(formConfig.getListFormId());
                // A non-blank testappid custom parameter sets the app of the previewed list.
                String testappid = (String) getView().getFormShowParameter().getCustomParam("testappid");
                if (StringUtils.isNotBlank(testappid))
                    showParameter.setAppId(testappid);
                this.getView().showForm(showParameter);

                String url = createOpenUrl();
                if (StringUtils.isNotBlank(url)) {
                    QRCode qrCode = (QRCode) this.getView().getControl("imgqrcode");
                    qrCode.setUrl(url);
                }

                Label lb = (Label) this.getView().getControl("labellink");
                lb.setText(number);
            } else {
                // The preview form is built from a map whose formId is the number. The three
                // optional identifiers are put in only when present.
                Map<String, Object> para = new HashMap<>();
                para.put("formId", number);
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                Object mobileConfigId = formShowParameter.getCustomParam(MOBILE_CONFIG_ID);
                Object businessNumber = formShowParameter.getCustomParam(BUSINESS_NUMBER);
                Object businessPkId = formShowParameter.getCustomParam(BUSINESS_PK_ID);
                String bizAppId = formShowParameter.getAppId();
                Object hasRight = formShowParameter.getCustomParam("hasright");
                Object isIgnoreLicense = formShowParameter.getCustomParam("isIgnoreLicense");
                Object scene = formShowParameter.getCustomParam("scene");

                if (mobileConfigId != null) {
                    para.put(MOBILE_CONFIG_ID, mobileConfigId);
                }
                if (businessNumber != null) {
                    para.put(BUSINESS_NUMBER, businessNumber);
                }
                if (businessPkId != null) {
                    para.put(BUSINESS_PK_ID, businessPkId);
                }
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
                showParameter.getOpenStyle().setShowType(ShowType.IFrame);
                showParameter.getOpenStyle().setTargetKey("fmobilepreview");
                showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
                showParameter.setClientParam("preview", true);
                if (StringUtils.isNotBlank(bizAppId)) {
                    showParameter.setAppId(bizAppId);
                }
                // hasright must be a Boolean when present, or the cast fails.
                if (StringUtils.isNotBlank(hasRight)) {
                    showParameter.setHasRight((Boolean) hasRight);
                }
                if (StringUtils.isNotBlank(isIgnoreLicense)) {
                    showParameter.setCustomParam("isIgnoreLicense", isIgnoreLicense);
                }
                if (StringUtils.isNotBlank(scene)) {
                    showParameter.setCustomParam("scene", scene);
                }
                // After the two single setCustomParam calls, the whole custom parameter map of
                // this dialog is also handed to the preview.
                showParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());

                // The status is copied only when this dialog has one.
                if (this.getView().getFormShowParameter().getStatus() != null)
                    showParameter.setStatus(this.getView().getFormShowParameter().getStatus());

                this.getView().showForm(showParameter);

                String url = createOpenUrl();
                if (StringUtils.isNotBlank(url)) {
                    QRCode qrCode = (QRCode) this.getView().getControl("imgqrcode");
                    qrCode.setUrl(url);
                }

                Label lb = (Label) this.getView().getControl("labellink");
                lb.setText(number);
            }
        }
    }

    /**
     * Returns "" when number or the context path is null. Otherwise it returns the context path
     * plus mobile.html?form= and a part chosen by modelType. With context path P and list number X
     * using the default list form, it gives
     * Pmobile.html?form=bos_moblist&billFormId=X&type=mobilelist. Any other model type leaves the
     * URL ending at ?form=, which still counts as non-blank.
     */
    private String createOpenUrl() {
        String number = (String) this.getView().getFormShowParameter().getCustomParams().get("number");
        String modelType = (String) this.getView().getFormShowParameter().getCustomParams().get("modelType");
        String ip = getUrl();
        StringBuilder urlBuilder = new StringBuilder();
        if (ip != null) {
            urlBuilder.append(ip);
        }

        // The mobile config id is read as a Long, so a value of another type fails the cast.
        Long mobileConfig = (Long) this.getView().getFormShowParameter().getCustomParam(MOBILE_CONFIG_ID);
        Object businessNumber = this.getView().getFormShowParameter().getCustomParam(BUSINESS_NUMBER);
        Object businessPkId = this.getView().getFormShowParameter().getCustomParam(BUSINESS_PK_ID);
        if (number != null && ip != null) {
            urlBuilder.append("?form=");
            switch (modelType) {
                case "MobileListModel":
                    String listFormId = "bos_moblist";
                    FormConfig mobListFormConfig = FormMetadataCache.getMobListFormConfig(number);
                    if (mobListFormConfig != null && StringUtils.isNotBlank(mobListFormConfig.getListFormId())) {
                        // As in the preview, a config with a blank list form id keeps the
                        // bos_moblist default.
                        listFormId = mobListFormConfig.getListFormId();
                    }
                    urlBuilder.append(listFormId).append("&billFormId=").append(number).append("&type=mobilelist");
                    break;
                case "MobileBillFormModel":
                    urlBuilder.append(number);
                    // mobileConfigId takes precedence. The business number and primary key are
                    // appended only as a pair and only without a config id, giving for example
                    // ?form=X&businessNumber=N&businessPkId=1.
                    if (mobileConfig != null) {
                        urlBuilder.append("&").append(MOBILE_CONFIG_ID).append("=").append(mobileConfig);
                    } else if (businessNumber != null && businessPkId != null) {
                        urlBuilder.append("&").append(BUSINESS_NUMBER).append("=").append(businessNumber)
                                .append("&").append(BUSINESS_PK_ID).append("=").append(businessPkId);
                    }
                    break;
                default:
                    break;
            }
            return urlBuilder.toString();
        }
        return "";
    }

    /**
     * Appends mobile.html directly to the full client context path without adding a separator. A
     * null path gives null, which makes createOpenUrl return "".
     */
    private String getUrl() {
        String sCurrntURL = RequestContext.get().getClientFullContextPath();
        String url = null;
        if (sCurrntURL != null) {
            url = sCurrntURL + "mobile.html";
        }

        return url;
    }
}
