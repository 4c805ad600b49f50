/*
 * A dialog that pushes a personal local Git repository to its remote. When the form is created it
 * opens the repository named by the "personalgitrepository" custom parameter and finds the current
 * branch and that branch's configured remote, falling back to "origin". It shows the remote's URLs
 * and the branch in labels, then passes the remote-tracking ref and HEAD to the inherited showLog.
 * The remote name is kept in the page cache under "gitRemote", so a later OK click pushes to that
 * same remote. The push outcome goes back to the parent form as a map with a "result" entry, and
 * the dialog then closes.
 */
package kd.bos.devportal.git.pluginnew;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.GitRepositoryHelper;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TextProgressMonitor;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitPushPlugin extends GitBaseLogPlugin {
    
    private static final Log logger = LogFactory.getLog(GitPushPlugin.class);
    
    /**
     * Page-cache key for the image panel state: "0" means shown, "1" means hidden.
     */
    private static final String PICTURE_STATUS = "pictureStatus";
    private static final String PICTURE_EXPAND = "0";
    private static final String PICTURE_COLLAPSE = "1";
    
    private static final String IMAGEAP = "imagepanel";
    private static final String EXPAND = "expand";
    private static final String BTN_OK = "btnok";
    private static final String LOG_ENTRY = "logentry";
    
    private static final String LBL_ADDRESS = "address";
    private static final String LBL_BRANCH = "branch";
    
    private static final String USERNAME = "username";
    private static final String PSD = "password";
    private static final String GITURL = "giturl";
    private static final String GITBRANCH = "gitbranch";
    private static final String PERSONALGITREPOSITORY = "personalgitrepository";
    /**
     * Remote used when the current branch has no remote set in the Git config.
     */
    private static final String ORIGIN = "origin";
    private static final String BRANCH = "branch";
    private static final String REMOTE = "remote";
    /**
     * Prefix for the remote-tracking ref name, e.g. "remotes/origin/master".
     */
    private static final String REMOTES = "remotes/";
    private static final String HEAD = "HEAD";
    private static final String RESULT = "result";
    private static final String SUCCESS = "success";
    
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button and the expand toggle both route into click.
        this.addClickListeners(BTN_OK, EXPAND);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts in the shown state, so the first expand click hides the image panel.
        this.getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String personalGitRepository = (String)parameter.getCustomParam(PERSONALGITREPOSITORY);
        String gitUrl = (String)parameter.getCustomParam(GITURL);
        String gitBranch = (String)parameter.getCustomParam(GITBRANCH);
        
        String gitRemote = ORIGIN;
        // The repository is closed by try-with-resources. Any failure is only logged, and the
        // labels keep whatever values were reached before it; the rest stay as passed in the
        // custom parameters.
        try(Repository repository = GitRepositoryHelper.openRepository(personalGitRepository)) {
            // A non-blank current branch from the repository overrides the gitbranch parameter.
            if(StringUtils.isNotBlank(repository.getBranch())) {
                gitBranch = repository.getBranch();
                // Reads branch.<name>.remote from the repository config, e.g. a branch "dev" with
                // remote "upstream" makes gitRemote "upstream".
                String remoteCfg = repository.getConfig().getString(BRANCH, gitBranch, REMOTE);
                if(StringUtils.isNotBlank(remoteCfg)) {
                    gitRemote = remoteCfg;
                }
            }
            RemoteConfig cfg = new RemoteConfig(repository.getConfig(), gitRemote);
            if(cfg.getURIs().isEmpty() && cfg.getPushURIs().isEmpty()) {
                URIish urIish = new URIish(gitRemote);
                gitUrl = urIish.toASCIIString();
            }
            StringBuilder sb = new StringBuilder();
            // Push URLs take precedence; the fetch URLs are used only when no push URL is
            // configured.
            List<URIish> uris = cfg.getPushURIs();
            if(uris.isEmpty()) {
                uris = cfg.getURIs();
            }
            // Each URI ends with CRLF, so two URLs a and b give "a\r\nb\r\n"; with no URIs at all
            // the address label becomes an empty string.
            for (URIish urIish : uris) {
                sb.append(urIish.toASCIIString()).append("\r\n");
            }
            gitUrl = sb.toString();
        } catch (Exception ex) {
            logger.error("获取推送url失败:" + ex.getMessage());
        }
        
        Label address = (Label)this.getControl(LBL_ADDRESS);
        address.setText(gitUrl);
        Label branch = (Label)this.getControl(LBL_BRANCH);
        branch.setText(gitBranch);
        // E.g. remote "origin" and branch "master" pass "remotes/origin/master" together with
        // HEAD.
        this.showLog(REMOTES + gitRemote + "/" + gitBranch, HEAD);
        
        // Stored so push() targets the remote shown here rather than resolving it again.
        this.getView().getPageCache().put("gitRemote", gitRemote);
    }
    
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case EXPAND:
                this.expandAndCollapse();
                break;
            case BTN_OK:
                this.push();
                break;
            default:
                break;
        }
    }
    
    private void expandAndCollapse() {
        // Any status other than "0", including a missing cache entry, shows the panel and resets
        // the status to "0".
        String status = this.getPageCache().get(PICTURE_STATUS);
        if(PICTURE_EXPAND.equals(status)) {
            this.getView().setVisible(false, new String[] { IMAGEAP });
            this.getPageCache().put(PICTURE_STATUS, PICTURE_COLLAPSE);
        } else {
            this.getView().setVisible(true, new String[] { IMAGEAP });
            this.getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);
        }
    }
    
    private void push() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(LOG_ENTRY);
        // With no rows in the log entry the method returns without pushing, replying to the parent
        // or closing.
        if(entryEntity.size() == 0) return;
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String userName = (String)parameter.getCustomParam(USERNAME);
        String password = (String)parameter.getCustomParam(PSD);
        String personalGitRepository = (String)parameter.getCustomParam(PERSONALGITREPOSITORY);
        
        Map<String, String> response = new HashMap<String, String>();
        try (Repository repository = GitRepositoryHelper.openRepository(personalGitRepository);
                Git git = new Git(repository)) {// push远程
            final PushCommand push = git.push();
            
            // push至远程
            String remote = this.getView().getPageCache().get("gitRemote");
            // A blank remote leaves PushCommand on its default remote.
            if (StringUtils.isNotBlank(remote)) {
                push.setRemote(remote);
            }
            
            final Writer writer = new StringWriter();
            final ProgressMonitor progressMonitor = new TextProgressMonitor(writer);
            push.setProgressMonitor(progressMonitor);
            // Username and password come from the form's custom parameters.
            push.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password));
            
            // Transport and authentication failures surface as GitAPIException and are reported to
            // the parent below.
            Iterable<PushResult> pushResults = push.call();
            // Only the first PushResult that has ref updates, and only its first update, decides
            // the result, because the loop breaks after it. OK gives "success";
            // REJECTED_OTHER_REASON gives the remote's message; any other status gives its name,
            // e.g. "REJECTED_NONFASTFORWARD".
            for (PushResult pushResult : pushResults) {
                Collection<RemoteRefUpdate> remoteUpdates = pushResult.getRemoteUpdates();
                if (remoteUpdates.size() <= 0) {
                    continue;
                }
                RemoteRefUpdate refUpdate = remoteUpdates.iterator().next();
                final RemoteRefUpdate.Status status = refUpdate.getStatus();
                if (status == RemoteRefUpdate.Status.OK) {
                    response.put(RESULT, SUCCESS);
                } else if (status == RemoteRefUpdate.Status.REJECTED_OTHER_REASON) {
                    response.put(RESULT, refUpdate.getMessage());
                } else {
                    response.put(RESULT, status.name());
                }
                break;
            }
            
            // The operation log is written whenever call() returns, whatever the ref status.
            AppUtils.addLog("bos_devp_gitpush_new",
                    ResManager.loadKDString("推送", "GITPushPlugin_9", BOS_DEVPORTAL_PLUGIN),
                    ResManager.loadKDString("Git推送元数据", "GITPushPlugin_10", BOS_DEVPORTAL_PLUGIN));
        } catch (GitAPIException e) {
            // Git API failures send their message to the parent; other exceptions are only logged,
            // so the parent receives an empty map.
            response.put(RESULT, e.getMessage());
            logger.error("推送失败:" + e.getMessage());
        } catch (Exception e) {
            logger.error("推送失败:" + e.getMessage());
        }
        // The parent always gets the map and the dialog closes, except on the empty-log early
        // return.
        this.getView().returnDataToParent(response);
        this.getView().close();
    }
}
