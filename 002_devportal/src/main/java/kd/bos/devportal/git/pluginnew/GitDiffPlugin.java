/*
 * Hosts a Git comparison page in an iframe and lets the user push the right-hand content to the
 * local copy, telling the parent form whether that happened. afterCreateNewData points the iframe
 * at gitResolve.html with a query built by getUrlParams from the form's custom parameters, and
 * stores issave as "false" in the page cache. The update button asks for confirmation, and on Yes
 * a message of type updatetolocale is posted to the iframe and issave becomes "true". beforeClosed
 * returns the cached flag to the parent and then drops it.
 */
package kd.bos.devportal.git.pluginnew;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.devportal.git.GitUtil;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GitDiffPlugin extends AbstractFormPlugin {

    private static final String ISSAVE = "issave";
    private static final String KEY_UPDATETOLOCALE = "updatetolocale";
    private static final String IFRAME_AP = "iframeap";
    private static final String ID = "id";
    private static final String LAST = "last";
    private static final String CURRENT = "current";
    private static final String UPDATE_LOCAL_CALL_BACK = "updateToLocaleCallBack";
    private static final String COMMIT_ID = "commitId";
    private static final String CURRENT_COMMIT_ID = "currentCommitId";

    @Override
    public void registerListener(final EventObject e) {
        this.addClickListeners(KEY_UPDATETOLOCALE);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        final String urlParams = this.getUrlParams();
        final IFrame iframe = (IFrame) this.getView().getControl(IFRAME_AP);
        // The query uses key#value pairs joined by &, not key=value.
        iframe.setSrc("devtools/built-compare/gitResolve.html?" + urlParams);
        // Starts as "false" so that closing without an update reports "false" to the parent.
        this.getPageCache().put(ISSAVE, "false");

        //如果当前引用的元素不支持差异合并,则隐藏更新按钮
        String noUpdate = (String) this.getView().getFormShowParameter().getCustomParam("noUpdate");
        // The update button is hidden only when noUpdate is the string "true".
        if("true".equals(noUpdate)) {
            this.getView().setVisible(false,KEY_UPDATETOLOCALE);
        }
    }

    @Override
    public void click(final EventObject evt) {
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        if (KEY_UPDATETOLOCALE.equals(key)) {
            this.updateToLocale();
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // Returns the cached string "true" or "false" to the parent form, then removes it from the
        // page cache.
        this.getView().returnDataToParent(this.getPageCache().get(ISSAVE));
        this.getPageCache().remove(ISSAVE);
    }

    private void updateToLocale() {
        // The update itself happens only in confirmCallBack, which matches this callback id.
        this.getView().showConfirm(ResManager.loadKDString("确定要将右侧内容更新到本地吗?", "GitDiff_0", "bos-devportal-plugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(UPDATE_LOCAL_CALL_BACK));
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent mbce) {
        // Only a Yes answer to the update prompt posts to the iframe; No and any other callback id
        // do nothing.
        if (MessageBoxResult.Yes.equals(mbce.getResult())) {
            final String callBackId = mbce.getCallBackId();
            if (UPDATE_LOCAL_CALL_BACK.equals(callBackId)) {
                this.postMessageToIframe();
            }
        }
    }

    private void postMessageToIframe() {
        final IFrame iframe = (IFrame) this.getView().getControl(IFRAME_AP);
        final IFrameMessage msg = new IFrameMessage();
        // The message carries no content, only the type. The origin repeats the page address with
        // newly built parameters, and because getUrlParams makes a new uuid on each call, that
        // uuid differs from the one in the iframe source.
        msg.setContent("");
        msg.setOrigin(RequestContext.get().getClientFullContextPath() + "devtools/built-compare/gitResolve.html?" + this.getUrlParams());
        msg.setType(KEY_UPDATETOLOCALE);
        iframe.postMessage(msg);
        // Set to "true" as soon as the message is posted.
        this.getPageCache().put(ISSAVE, "true");
    }

    /**
     * Builds the iframe query from the custom parameters. For filepath app/bill.dym, commitId c1
     * and currentCommitId c2, it yields filepath#app/bill.dym$$c1$$c2 and bizappid#bill.dym. The
     * personal repository gets the metadata root path appended. Only projecturl turns from null
     * into an empty string; other missing values are concatenated as null.
     */
    private String getUrlParams() {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final String uuid = Uuid8.generateShortUuid();
        final String commitId = (String) parameter.getCustomParam(COMMIT_ID);
        final String currentCommitId = (String) parameter.getCustomParam(CURRENT_COMMIT_ID);
        String projectURL = (String) parameter.getCustomParam(LAST);
        if (projectURL == null) {
            projectURL = "";
        }
        String gitRepository = (String) parameter.getCustomParam(CURRENT);
        String personalGitRepository = (String) parameter.getCustomParam("personalgitrepository");
        String gitRootPath = (String) parameter.getCustomParam("gitrootpath");
        gitRootPath = GitUtil.getMetadataRootPath(gitRootPath);
        personalGitRepository = personalGitRepository + gitRootPath;
        String filePath = (String) parameter.getCustomParam("filepath");
        filePath = filePath + "$$" + commitId + "$$" + currentCommitId;
        String type = (String) parameter.getCustomParam("type");
        String id = (String) parameter.getCustomParam(ID);
        String bizAppId = (String) parameter.getCustomParam("filepath");
        // bizAppId is the last slash segment of filepath, or filepath itself when it has no slash.
        if (bizAppId.contains("/")) {
            String[] split = bizAppId.split("/");
            bizAppId = split[split.length - 1];
        }
        String pageId = this.getView().getPageId();
        // Read as a Boolean from the show parameter issave, which is separate from the page cache
        // flag of the same name.
        Boolean isSave = (Boolean) this.getView().getFormShowParameter().getCustomParam("issave");
        return "uuid#" + uuid
                + "&" + "pageid#" + pageId
                + "&" + "projecturl#" + projectURL
                + "&" + "gitrepository#" + gitRepository
                + "&" + "personalgitrepository#" + personalGitRepository
                + "&" + "filepath#" + filePath
                + "&" + "id#" + id
                + "&" + "bizappid#" + bizAppId
                + "&" + "type#" + type
                + "&" + "issave#" + isSave;
    }

}
