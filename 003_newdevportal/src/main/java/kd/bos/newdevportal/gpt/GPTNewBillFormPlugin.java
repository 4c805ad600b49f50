/*
 * Drives a form where the user picks a business application and either types a bill description or
 * uploads an image, then opens a new page designer seeded with that input. The upload,
 * property-change and label-click handlers keep the text field "txtbill" and the picture field
 * "picturefield" in step: text equal to IMAGE_TIP marks image mode, which shows the picture and
 * hides the label panel, and any other text clears the picture. The "run" operation calls doRun,
 * which checks the inputs, picks an image-based or text-based skill, passes it to the designer
 * through custom parameters, then closes this form. IMAGE_TIP must be loaded in initialize before
 * any handler compares against it.
 */
package kd.bos.newdevportal.gpt;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;

/**
 * 描述: 生成单据
 *
 */
public class GPTNewBillFormPlugin extends AbstractFormPlugin {
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String GPTBLANKFORM_ID = "3C49T1SYEL3Z";
    /**
     * Localized prompt with two roles: it fills the text field after an upload, and equality with
     * it is how propertyChanged and doRun tell that image mode is active.
     */
    private String IMAGE_TIP;

    @Override
    public void initialize() {
        super.initialize();
        // Loaded here, before any listener can fire, so the equals calls in propertyChanged and
        // doRun never run on a null receiver.
        IMAGE_TIP = ResManager.loadKDString("帮我根据以下图片，识别实体并生成布局", "GPTNewBillFormPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnImage = (Button) this.getControl("btnimage");
        btnImage.addUploadListener(new UploadListener() {
            @Override
            public void upload(UploadEvent evt) {
                Object[] urls = evt.getUrls();
                // Only the first uploaded URL is kept; an upload with no URLs leaves both fields
                // unchanged.
                if (urls != null && urls.length > 0) {
                    // The text is set before the picture, so the form is switched into image mode
                    // (see propertyChanged) when the picture arrives.
                    getModel().setValue("txtbill", IMAGE_TIP);
                    getModel().setValue("picturefield", urls[0]);
                }
            }
        });
        BasedataEdit app = (BasedataEdit) this.getControl("app");
        app.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                // Limits the application picker to applications whose isv equals the current ISV
                // id.
                QFilter qFilter = new QFilter("isv", "=", ISVService.getISVInfo().getId());
                // For this one ISV id, applications whose isv is a single space are also offered,
                // through an OR filter.
                if ("kingdee".equals(ISVService.getISVInfo().getId())) {
                    qFilter = qFilter.or(new QFilter("isv", "=", " "));
                }
                evt.getCustomQFilters().add(qFilter);
            }
        });
        // Each of the six labels carries a sample description that click copies into the text
        // field.
        this.addClickListeners("label1", "label2", "label3", "label4", "label5", "label6");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A caller may pass an application id as custom parameter "app", which is preselected
        // here.
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("app");
        this.getModel().setItemValueByID("app", bizAppId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Every bind starts in text mode, with the picture hidden and the sample labels shown.
        this.getView().setVisible(Boolean.FALSE, "picturefield");
        this.getView().setVisible(Boolean.TRUE, "labelpanel");
        // When the caller fixed the application, the picker is hidden so the choice cannot be
        // changed.
        if (StringUtils.isNotBlank((String) this.getView().getFormShowParameter().getCustomParam("app"))) {
            this.getView().setVisible(Boolean.FALSE, "app");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("txtbill".equals(e.getProperty().getName())) {
            // Any text other than IMAGE_TIP means the bill is being described in words, so the
            // uploaded picture is dropped and the sample labels return.
            if (!IMAGE_TIP.equals(this.getModel().getValue("txtbill"))) {
                this.getModel().setValue("picturefield", null);
                this.getView().setVisible(Boolean.FALSE, "picturefield");
                this.getView().setVisible(Boolean.TRUE, "labelpanel");
            } else {
                this.getView().setVisible(Boolean.TRUE, "picturefield");
                this.getView().setVisible(Boolean.FALSE, "labelpanel");
            }
        }
        // A non-blank picture forces the text back to IMAGE_TIP; clearing the picture above leaves
        // it blank, so the text is not rewritten.
        if ("picturefield".equals(e.getProperty().getName())) {
            String picUrl = (String) getModel().getValue("picturefield");
            if (!StringUtils.isBlank(picUrl)) {
                this.getModel().setValue("txtbill", IMAGE_TIP);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Only the "run" operation is intercepted; doRun does its own checks and navigation.
        if ("run".equals(operate.getOperateKey())) {
            doRun();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Any control whose key starts with "label" is cast to Label; its sample text comes from
        // the form's design-time metadata, not from the live control.
        if (control.getKey().startsWith("label")) {
            Label label = (Label) control;
            // Resolves this form's metadata id from its form number to read the clicked label's
            // caption.
            String id = MetadataDao.getIdByNumber(getView().getFormShowParameter().getFormId(), MetaCategory.Form);
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
            for (ControlAp<?> item : formMetadata.getItems()) {
                if (item.getKey().equals(label.getKey())) {
                    // Curly quotes are stripped, so a caption “X” becomes X in the text field.
                    getModel().setValue("txtbill", item.getName().toString().replace("“", "").replace("”", ""));
                    break;
                }
            }

        }
    }

    private void doSetText() {

    }

    /**
     * 创建新的页面设计器，并跳转至表单设计器
     */
    private void doRun() {
        // An application is required; without one a tip is shown and nothing opens.
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue("app");
        if (bizApp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择所属应用。", "GPTNewBillFormPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        //验证是否输入了单据名称 或者 上传了图片
        PictureEdit pictureEdit = (PictureEdit) this.getControl("picturefield");
        // The stored picture URL decides the mode: a non-blank URL means image-based creation.
        String url = pictureEdit.getOriginalPictrue();
        String billsInfo = (String) this.getModel().getValue("txtbill");
        // When a picture exists and the text is only the image prompt, the prompt is not sent as a
        // bill description.
        if (IMAGE_TIP.equals(billsInfo) && StringUtils.isNotBlank(url)) {
            billsInfo = "";
        }
        // At least one of picture or description must be present.
        if (StringUtils.isBlank(url) && StringUtils.isBlank(billsInfo)) {
            this.getView().showTipNotification(ResManager.loadKDString("您可以上传图片或者输入单据名称，让苍穹GPT来完成单据创建工作。", "GPTNewBillFormPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // On a null result this form stays open and nothing else happens.
        FormShowParameter formShowParameter = DevportalUtil.createNewPageDesinger(this.getView(), GPTBLANKFORM_ID, "bos_devportal_bizpagelist");
        if (formShowParameter == null) {
            return;
        }
        // When both a picture and text exist, the picture wins and the text is not passed.
        if (StringUtils.isNotBlank(url)) {
            // 通过图片创建
            formShowParameter.setCustomParam("gptskill", "bos_createbill");
            formShowParameter.setCustomParam("bizappid", ((DynamicObject) this.getModel().getValue("app")).getPkValue());
            formShowParameter.setCustomParam("gptpicurl", url);
            // animatetype names the designer control method that shows the loading animation;
            // IFrameUtil.stopOcrAnimate later hides both of these methods.
            formShowParameter.setCustomParam("animatetype", "setOcrAnimateVisible");
        } else {
            // 通过单据名称创建
            formShowParameter.setCustomParam("gptskill", "bos_createbillauto");
            formShowParameter.setCustomParam("bizappid", ((DynamicObject) this.getModel().getValue("app")).getPkValue());
            formShowParameter.setCustomParam("gptbillinfo", billsInfo);
            formShowParameter.setCustomParam("animatetype", "setSkeletonScreenVisible");
        }
        // 传递功能分组给新打开的标签页中
        formShowParameter.setCustomParam("fungroup", this.getView().getFormShowParameter().getCustomParam("fungroup"));
        this.getView().showForm(formShowParameter);
        // The parent receives an empty map before this form closes.
        Map<String, Object> returnData = new HashMap<>(2);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
