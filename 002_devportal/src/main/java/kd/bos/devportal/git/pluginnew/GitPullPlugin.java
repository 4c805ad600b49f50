/*
 * Lets the user choose what happens after a Git pull and hands those choices back to the opening
 * form. The serialized GitContext comes in as a custom parameter. On OK, the update-metadata and
 * export-to-local checkboxes are copied into the context, and the new JSON is returned to the
 * parent before the form closes. Ticking update-metadata asks for confirmation, and cancelling
 * unticks the box again. Closing any other way still runs the local export if that box is ticked,
 * and every close writes a pull log entry.
 */
package kd.bos.devportal.git.pluginnew;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitSaveFileHandler;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GitPullPlugin extends AbstractFormPlugin {
    private static final String DETAIL = "detail";
    private static final String BTN_OK = "btnok";
    private static final String UPDATE_META = "updatemeta";
    private static final String EXPORT_TO_LOCAL = "exporttolocal";
    private static final String UPDATE_METADATA_TO_DB = "updateMetadataToDb";
    public static final String GITURL = "giturl";
    public static final String GITREPOSITORY = "gitrepository";
    public static final String GITBRANCH = "gitbranch";
    public static final String GITROOTPATH = "gitrootpath";
    public static final String PERSONALGITREPOSITORY="personalgitrepository";
    public static final String USERNAME = "username";
    public static final String METADATA = "metadata";

    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(DETAIL,BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String gitContext =(String) parameter.getCustomParam("gitContext");
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        // The export-to-local option is shown only when the context type is "app".
        if(!StringUtils.equals("app", context.getType())) {
            this.getView().setVisible(false, EXPORT_TO_LOCAL);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key){
            case DETAIL:
                expandDetail();
                break;
            case BTN_OK:
                updateMetadata();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the detail form modally and passes it the same detail text this form received.
     */
    private void expandDetail() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String detail = (String) parameter.getCustomParam(DETAIL);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_devp_pull_detail");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(DETAIL,detail);
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Cancel reverts the checkbox, while OK keeps it. Reverting fires propertyChanged again,
        // but with the new value false, so no second prompt appears.
        if(UPDATE_METADATA_TO_DB.equals(callBackId)&&(MessageBoxResult.Cancel.equals(event.getResult()))){
            getModel().setValue(UPDATE_META,false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(UPDATE_META.equals(name)){
            ChangeData[] changeSet = e.getChangeSet();
            // Only a change to true prompts for confirmation; unticking the box shows nothing.
            boolean isSelect = (boolean) changeSet[0].getNewValue();
            if(isSelect) {
                this.getView().showConfirm(ResManager.loadKDString("将元数据还原至数据库，可能会导致其他用户数据被覆盖，请确认是否进行还原操作？", "GitPullPlugin_2", BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(UPDATE_METADATA_TO_DB, this));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e ) {
        // isClickOk is set only by updateMetadata. When it is blank, the form was closed some
        // other way, so a ticked export is run here from this form.
        String isClickOk = getPageCache().get("isClickOk");
        if (StringUtils.isBlank(isClickOk)) {
            boolean exportToLocal = (boolean) this.getModel().getValue(EXPORT_TO_LOCAL);

            FormShowParameter parameter = this.getView().getFormShowParameter();
            String gitContext = (String) parameter.getCustomParam("gitContext");
            GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);

            if (exportToLocal) {
                //拉取元数据导入到本地磁盘
                GitSaveFileHandler saveFileHandler = new GitSaveFileHandler();
                saveFileHandler.handler(context, this);
            }
        }
        // A pull log entry is written on every close, whether or not OK was clicked.
        AppUtils.addLog("bos_devp_gitmessage",ResManager.loadKDString("拉取", "GitPullPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]),ResManager.loadKDString("Git拉取元数据", "GitPullPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }

    private void updateMetadata() {
        this.getView().showLoading(new LocaleString(""));
        boolean updateMeta = (boolean) this.getModel().getValue(UPDATE_META);
        boolean exportToLocal = (boolean) this.getModel().getValue(EXPORT_TO_LOCAL);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String gitContext =(String) parameter.getCustomParam("gitContext");
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        // Both flags are written into the context, which is serialized again, so the parent
        // receives a JSON string rather than an object.
        context.setPullUpdate(updateMeta);
        context.setExportToLocal(exportToLocal);
        gitContext=SerializationUtils.toJsonString(context);
        // 此字段说明点击了ok按钮
        getPageCache().put("isClickOk","true");
        this.getView().returnDataToParent(gitContext);
        this.getView().close();
    }
}
