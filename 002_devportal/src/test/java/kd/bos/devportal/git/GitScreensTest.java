/*
 * Exercises the git screens of the developer portal against a bare repository created in a
 * temporary directory. Each test seeds the store with two apps, two pages and app1's git setting,
 * and then mostly starts operations the way the page list does: dev's login is cached, a git
 * context is built and passed to the operate handler, and the screen it opens is driven. A second
 * clone made by commitInClone pushes competing changes, which sets up pulls, conflicts and log
 * rows. Results are checked in the transcript, in the returned data, in the store and in the
 * repositories on disk.
 */
package kd.bos.devportal.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Host;
import standin.StandInView;
import standin.Store;

/**
 * Git code hosting through its screens: a bare repository made here (file://), a personal clone
 * per user, pages' metadata files committed, pushed, pulled (with a conflict), logged and restored.
 */
class GitScreensTest {
    /**
     * JUnit's temporary directory, fresh for each test, holding the bare remote, the other clones
     * and the root of the personal clones.
     */
    @TempDir
    Path dir;
    private String remote;
    /**
     * Where the personal clone is expected: the local root, then the user's phone, the account id
     * and the user name.
     */
    private String personal;
    private Host host;

    @BeforeEach
    void setUp() throws Exception {
        File bare = dir.resolve("remote.git").toFile();
        // An empty bare repository on master, seeded by one pushed commit holding v1 of both
        // pages.
        Git.init().setBare(true).setInitialBranch("master").setDirectory(bare).call().close();
        remote = "file://" + bare.getAbsolutePath().replace("\\", "/");
        commitInClone("seed", "first pages", "v1", "v1");
        personal = dir.resolve("local/13800000000/acc1/dev").toString();
        // Store rows: app1's git setting points at the bare remote, with the local root under dir
        // and the root path metadata; app2 has none. page_a is stored at v2 and page_b at v1, so
        // committing page_a differs from the seed.
        Store.load(("{'settings':{'accountId':'acc1'},'currentUser':1,'users':[{'id':1,'name':'dev','phone':'13800000000'}],"
                + "'data':{'bos_devportal_bizapp':[{'id':'app1','number':'devapp'},{'id':'app2','number':'noapp'}],"
                + "'bos_formmeta':[{'id':'f1','number':'page_a','bizappid':'app1','data':'<Form number=\"page_a\">v2</Form>'},"
                + "{'id':'f2','number':'page_b','bizappid':'app1','data':'<Form number=\"page_b\">v1</Form>'}],"
                + "'svnmanage':[{'id':'s1','bizappid':'app1','managetype':'git','giturl':'%s','gitrepository':'%s',"
                + "'gitbranch':'master','gitrootpath':'metadata','gitusername':''}]}}")
                .formatted(remote, dir.resolve("local").toString().replace("\\", "/")));
        host = new Host();
    }

    /** Another developer's clone: writes both pages' files with the versions and pushes. */
    private void commitInClone(String name, String message, String a, String b) throws Exception {
        File clone = dir.resolve(name).toFile();
        // A clone made by an earlier call is reopened and pulled first, so its new commit sits on
        // top of what was pushed meanwhile and the push is not rejected as non-fast-forward.
        boolean existed = clone.exists();
        try (Git git = existed ? Git.open(clone) : Git.cloneRepository().setURI(remote).setDirectory(clone).call()) {
            if (existed) git.pull().call();
            Files.createDirectories(clone.toPath().resolve("metadata"));
            // Both files are always rewritten, so a call only changes the pages whose version
            // differs from the clone's current text.
            Files.writeString(clone.toPath().resolve("metadata/page_a.dym"), "<Form number=\"page_a\">" + a + "</Form>");
            Files.writeString(clone.toPath().resolve("metadata/page_b.dym"), "<Form number=\"page_b\">" + b + "</Form>");
            git.add().addFilepattern(".").call();
            git.commit().setMessage(message).setAuthor("other", "o@x").call();
            git.push().call();
        }
    }

    /**
     * Commits of a repository, newest first from HEAD, collected into a list.
     */
    private List<RevCommit> log(String repo) throws Exception {
        try (Git git = Git.open(new File(repo))) {
            return StreamSupport.stream(git.log().call().spliterator(), false).toList();
        }
    }

    /**
     * Counts transcript lines that contain the text rather than equal it.
     */
    private long count(String text) {
        return host.transcript().stream().filter(l -> l.contains(text)).count();
    }

    /** A page's git operation as the page list starts it, by a user logged in as dev. */
    private StandInView operate(String operateKey) {
        // Caches dev's login under the encoded session id that the context also carries, so the
        // handler finds a login. The screen the handler opens becomes the active view, which is
        // returned.
        new UserCacheInfo(Encrypters.encode("dev"), Encrypters.encode("pw")).saveUserInfo(Encrypters.encode("dev"));
        StandInView owner = host.open("bos_devp_pull_detail");
        GitContext context = new GitContext();
        context.setBizAppId("app1");
        context.setId("f1");
        context.setType("page");
        context.setOperateKey(operateKey);
        context.setSessionId(Encrypters.encode("dev"));
        new GitOperateHandler().handler(context, (AbstractFormPlugin) owner.plugins().get(0));
        return host.active();
    }

    @Test
    void loginChecksTheRemoteAndReturnsTheSession() {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bos_devp_gitinfo");
        p.setCustomParam("giturl", remote);
        p.setCustomParam("gitbranch", "master");
        p.setCustomParam("bizappid", "app1");
        host.open(p, null);
        // A missing user name is refused before the remote is checked.
        host.step("set:password=pw");
        host.step("click:btnok");
        assertEquals(1, count("tip: 用户名不能为空。"));
        host.step("set:username=dev");
        host.step("click:btnok");
        // The returned JSON reports success and carries the session, which decodes back to dev.
        JSONObject back = JSONObject.parseObject((String) host.view(p.getPageId()).getReturnData());
        assertEquals("success", back.getString("checkResult"));
        assertEquals("dev", Encrypters.decode(back.getString("gitmsg")));

        // Clearing the page id opens a fresh page. The new URL names a repository never created,
        // so the connection-error message is shown.
        p.setPageId(null);
        p.setCustomParam("giturl", dir.resolve("none.git").toUri().toString());
        host.open(p, null);
        host.step("set:username=dev");
        host.step("set:password=pw");
        host.step("click:btnok");
        assertEquals(1, count("message: 远程仓库连接异常: "));
    }

    @Test
    void commitThenPushSendsThePageFileToTheRemote() throws Exception {
        // The commit screen refuses an empty annotation. With one set, it writes page_a's stored
        // v2 into the personal clone and returns success.
        StandInView commit = operate("commit");
        assertEquals("bos_devp_gitcommit_new", commit.getFormId());
        host.step("click:commit");
        assertEquals(1, count("tip: 请先填写提交说明。"));
        host.step("set:annotation=change page a");
        host.step("click:commit");
        assertTrue(count("returnData: {\"result\":\"success\",\"type\":\"commit\"}") == 1);
        assertEquals("<Form number=\"page_a\">v2</Form>",
                Files.readString(Path.of(personal, "metadata/page_a.dym"), StandardCharsets.UTF_8));

        // The push then sends that commit, so the remote's newest message is the annotation.
        StandInView push = operate("push");
        assertEquals("bos_devp_gitpush_new", push.getFormId());
        host.step("click:btnok");
        assertEquals(1, count("returnData: {\"result\":\"success\"}"));
        assertEquals("change page a", log(dir.resolve("remote.git").toString()).get(0).getShortMessage());
    }

    @Test
    void pullShowsTheConflictAndCommitsItsResolution() throws Exception {
        // Trace: the personal clone commits page_a at v2, and the other clone then pushes page_a
        // v3 and page_b v2. Only page_a changed on both sides, and page_b changed only remotely,
        // so the conflict table has one row.
        operate("commit");
        host.step("set:annotation=mine");
        host.step("click:commit");
        commitInClone("other", "other changes", "v3", "v2");

        StandInView conflict = operate("pull");
        assertEquals("bos_devp_gitpullconflict", conflict.getFormId());
        assertEquals(1, conflict.getModel().getEntryRowCount("entryentity"));
        assertEquals("metadata/page_a.dym", conflict.getModel().getValue("filename", 0));
        // Confirming before resolving is refused. The row link opens the compare page, whose
        // update action is confirmed before the page is closed, and then OK commits the
        // resolution.
        host.step("click:btnok");
        assertEquals(1, count("tip: 请先解决完所有冲突文件后在点击提交。"));
        host.step("link:entryentity.operate=0");
        host.step("click:updatetolocale");
        host.step("confirm:Yes");
        host.step("close");
        host.step("click:btnok");
        // The conflict page's returnData line holds the JSON string success, and its prefix is
        // stripped before comparing.
        assertEquals("\"success\"", host.transcript().stream().filter(l -> l.startsWith("[bos_devp_gitpullconflict] returnData"))
                .findFirst().orElse("").replace("[bos_devp_gitpullconflict] returnData: ", ""));
        assertEquals("conflict resolution", log(personal).get(0).getShortMessage());

        // the compare page wrote the right side (the remote version) into the clone: the commit and the push carry it
        operate("push");
        host.step("click:btnok");
        // Reads page_a's blob from the tree of the remote's newest commit.
        try (Git git = Git.open(dir.resolve("remote.git").toFile())) {
            RevCommit head = git.log().call().iterator().next();
            assertEquals("conflict resolution", head.getShortMessage());
            try (org.eclipse.jgit.treewalk.TreeWalk walk = org.eclipse.jgit.treewalk.TreeWalk.forPath(git.getRepository(), "metadata/page_a.dym", head.getTree())) {
                assertEquals("<Form number=\"page_a\">v3</Form>",
                        new String(git.getRepository().open(walk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void pullWithoutConflictOffersToRestoreTheMetadata() throws Exception {
        // Before the other clone pushes again, the pull detail reports the clone as already up to
        // date.
        assertTrue(((String) operate("pull").getFormShowParameter().getCustomParam("detail")).contains("已是最新"));
        // The other clone changes only page_b, so the pull merges cleanly and its detail lists
        // that commit by author and message.
        commitInClone("other", "other changes", "v1", "v2");
        StandInView pull = operate("pull");
        assertEquals("bos_devp_gitpull", pull.getFormId());
        assertTrue(((String) pull.getFormShowParameter().getCustomParam("detail")).contains("other other changes"));
        // Ticking the restore box asks for confirmation; cancelling unticks it, so the returned
        // context has pull update false.
        host.step("set:updatemeta=true");
        assertEquals(1, count("confirm: 将元数据还原至数据库"));
        host.step("confirm:Cancel");
        assertFalse((Boolean) pull.getModel().getValue("updatemeta"));
        host.step("click:btnok");
        GitContext back = JSONObject.parseObject((String) pull.getReturnData(), GitContext.class);
        assertFalse(back.getPullUpdate());
    }

    @Test
    void logListsThePageCommitsAndRestoreWritesTheChosenVersion() throws Exception {
        // Two commits touch page_a, the seed at v1 and this one at v5, so the page's log has two
        // rows, and an author filter matching neither empties it.
        commitInClone("other", "second pages", "v5", "v2");
        StandInView logView = operate("log");
        assertEquals("bos_devp_gitlog", logView.getFormId());
        assertEquals(2, logView.getModel().getEntryRowCount("logentry"));
        host.step("set:searchauthor=nobody");
        host.step("click:search");
        assertEquals(0, logView.getModel().getEntryRowCount("logentry"));

        // Restore refuses until a row is chosen. Row 1, the older seed commit, writes v1 back into
        // the stored form metadata.
        StandInView restore = operate("revert");
        assertEquals("bos_devp_gitrestore", restore.getFormId());
        host.step("click:btnok");
        host.step("confirm:Yes");
        assertEquals(1, count("tip: 请先选择要还原的元数据。"));
        host.step("row:logentry=1");
        host.step("click:btnok");
        host.step("confirm:Yes");
        assertEquals("<Form number=\"page_a\">v1</Form>", Store.get().find("bos_formmeta", "f1").getString("data"));
    }

    @Test
    void deletingSeveralPagesWithGitDeleteTickedDeletesEachFromTheClone() {
        // With git as the code-management type and dev logged in, confirming the deletion of both
        // pages with the git-delete box ticked closes the page and leaves neither file in the
        // personal clone.
        Store.get().setSetting("codeManageType", "git");
        new UserCacheInfo(Encrypters.encode("dev"), Encrypters.encode("pw")).saveUserInfo(Encrypters.encode("dev"));
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bos_devportal_confirmdel");
        p.setCustomParam("source", "[\"f1-false\",\"f2-false\"]");
        p.setCustomParam("type", "page");
        p.setCustomParam("bizappid", "app1");
        p.setCustomParam("jsessionid", Encrypters.encode("dev"));
        StandInView confirm = host.open(p, null);
        host.step("set:isdelgitmetadata=true");
        host.step("click:btnok");
        assertTrue(confirm.isClosed());
        assertFalse(new File(personal, "metadata/page_a.dym").exists());
        assertFalse(new File(personal, "metadata/page_b.dym").exists());
    }

    @Test
    void operationsNeedALoginAndAnAppWithGitSettings() {
        // No login is cached for the session of nobody, so the handler opens the git login screen
        // instead of the operation.
        StandInView owner = host.open("bos_devp_pull_detail");
        GitContext context = new GitContext();
        context.setBizAppId("app1");
        context.setOperateKey("commit");
        context.setSessionId(Encrypters.encode("nobody"));
        new GitOperateHandler().handler(context, (AbstractFormPlugin) owner.plugins().get(0));
        assertEquals("bos_devp_gitinfo", host.active().getFormId());

        // Once dev is logged in, app2 has no git setting row, so a message naming its number noapp
        // is shown.
        new UserCacheInfo(Encrypters.encode("dev"), Encrypters.encode("pw")).saveUserInfo(Encrypters.encode("dev"));
        context.setBizAppId("app2");
        context.setSessionId(Encrypters.encode("dev"));
        new GitOperateHandler().handler(context, (AbstractFormPlugin) owner.plugins().get(0));
        assertEquals(1, count("当前应用[noapp]没有配git地址"));
    }

    @Test
    void managerChecksTheUrlAndSavesTheSettingAfterLogin() {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bos_devp_gitmanager_new");
        p.setCustomParam("bizappid", "app2");
        // app2 is placed under the cloud numbered DevCloud, from which the default root path is
        // built along with the app number noapp.
        Store.get().rows("bos_devportal_bizcloud").add(Store.get().toObject("bos_devportal_bizcloud",
                JSONObject.parseObject("{'id':'c1','number':'DevCloud'}")));
        Store.get().find("bos_devportal_bizapp", "app2").set("bizcloud", "c1");
        StandInView manager = host.open(p, null);
        assertEquals("datamodel/devcloud/1.5/main/noapp/metadata", manager.getModel().getValue("gitrootpath"));
        // Dropping .git from the URL makes it fail the address check.
        host.step("set:giturl=" + remote.replace(".git", ""));
        host.step("click:btnok");
        assertEquals(1, count("tip: Git远程地址不正确。"));
        host.step("set:giturl=" + remote);
        host.step("set:gitbranch=master");
        // After the settings are valid, OK leads to the login, where credentials and OK log in;
        // the final OK saves, and the setting is then stored for app2 and dev.
        host.step("set:gitrepository=" + dir.resolve("local2"));
        host.step("click:btnok");
        host.step("set:username=dev");
        host.step("set:password=pw");
        host.step("click:btnok");
        host.step("click:btnok");
        assertEquals("gitmanage", manager.getReturnData());
        assertEquals(remote, new kd.bos.devportal.business.git.GitSettingDao().getSetting("app2", null, "dev").getString("giturl"));
    }

    @Test
    void managerOpenedWithAnExpiredSessionSavesAfterTheNewLogin() {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bos_devp_gitmanager_new");
        p.setCustomParam("bizappid", "app1");
        // The session for old has no cached login, so the save goes through a fresh login before
        // the manager returns gitmanage.
        p.setCustomParam("gitmsg", Encrypters.encode("old"));
        Store.get().rows("bos_devportal_bizcloud").add(Store.get().toObject("bos_devportal_bizcloud", JSONObject.parseObject("{'id':'c1','number':'DevCloud'}")));
        Store.get().find("bos_devportal_bizapp", "app1").set("bizcloud", "c1");
        StandInView manager = host.open(p, null);
        for (String step : new String[] {"set:giturl=" + remote, "set:gitbranch=master", "set:gitrepository=" + dir.resolve("local2"),
                "click:btnok", "set:username=dev", "set:password=pw", "click:btnok", "click:btnok"}) host.step(step);
        assertEquals("gitmanage", manager.getReturnData());
    }

    @Test
    void settingWritesThePushUrlToTheRepositoryAndPathPicksAFolder() throws Exception {
        // Starting the log operation first puts the personal repository in place for the setting
        // screen, which shows its remote URL.
        operate("log");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bos_devp_gitsetting");
        p.setCustomParam("personalRepository", personal);
        p.setCustomParam("sessionId", Encrypters.encode("dev"));
        StandInView setting = host.open(p, null);
        assertEquals(remote, setting.getModel().getValue("url"));
        // The confirmed push URL is written into the clone's git config under
        // remote.origin.pushurl.
        host.step("set:pushurl=" + remote + "-push");
        host.step("click:btnok");
        try (Git git = Git.open(new File(personal))) {
            assertEquals(remote + "-push", git.getRepository().getConfig().getString("remote", "origin", "pushurl"));
        }

        // With a folder holding one subfolder, OK with no root path is refused. After the root is
        // set, double-clicking row 0 picks its only entry, and OK returns that path as a JSON
        // string.
        Files.createDirectories(dir.resolve("pick/only"));
        host.open("bos_devp_gitfile");
        host.step("click:btnok");
        assertEquals(1, count("tip: 当前路径不能为空。"));
        host.step("set:rootfile=" + dir.resolve("pick"));
        host.step("dblrow:entryentity=0");
        host.step("click:btnok");
        assertEquals(1, count("returnData: \"" + dir.resolve("pick/only") + "\""));
    }

    @Test
    void olderPushScreenPullsThenPushesTheLocalCommits() throws Exception {
        // The older push screen takes the repository, credentials and changed files as parameters;
        // after the confirmation it pushes the local commit, whose annotation becomes the remote's
        // newest message.
        operate("commit");
        host.step("set:annotation=old way");
        host.step("click:commit");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("gitpushplugin");
        p.setCustomParam("personalgitrepository", personal);
        p.setCustomParam("projecturl", personal + "/.git");
        p.setCustomParam("gitbranch", "master");
        p.setCustomParam("username", "dev");
        p.setCustomParam("password", "pw");
        p.setCustomParam("filearr", "[{'filepath':'metadata/page_a.dym','type':'MODIFY'}]");
        host.open(p, null);
        host.step("click:push");
        host.step("confirm:Yes");
        assertEquals(1, count("[gitpushplugin] message: 推送成功。"));
        assertEquals("old way", log(dir.resolve("remote.git").toString()).get(0).getShortMessage());
    }

    @Test
    void pageListProxyStartsTheOperationOfThePage() {
        new UserCacheInfo(Encrypters.encode("dev"), Encrypters.encode("pw")).saveUserInfo(Encrypters.encode("dev"));
        StandInView owner = host.open("bos_devp_pull_detail");
        // The proxy takes the operation key, page type, id and encoded session in one JSON
        // argument, and opens the log screen with the personal repository passed on.
        JSONObject arg = new JSONObject();
        arg.put("gitoperatekey", "log");
        arg.put("type", "page");
        arg.put("id", "f1");
        arg.put("gitmsg", Encrypters.encode("dev"));
        kd.bos.devportal.git.proxy.GitPagePluginProxy.getProxy((AbstractFormPlugin) owner.plugins().get(0)).invoke("gitOperate", arg);
        assertEquals("bos_devp_gitlog", host.active().getFormId());
        assertEquals(personal, host.active().getFormShowParameter().getCustomParam("personalgitrepository"));
    }

    @Test
    void olderLoginClonesThePersonalRepositoryAndOlderManagerSavesTheSetting() {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        // The older login takes the setting id s1 as gitmsg. Given credentials, it returns the
        // personal repository path, which now holds a clone.
        p.setFormId("bos_devp_gitlogin");
        p.setCustomParam("bizappid", "app1");
        p.setCustomParam("gitmsg", "s1");
        StandInView login = host.open(p, null);
        host.step("click:btnok");
        assertEquals(1, count("[bos_devp_gitlogin] tip: 用户名不能为空。"));
        host.step("set:username=dev");
        host.step("set:password=pw");
        host.step("click:btnok");
        assertEquals(personal, JSONObject.parseObject((String) login.getReturnData()).getString("personalgitrepository"));
        assertTrue(new File(personal, ".git").exists());

        // On the older manager, an empty URL is reported as a message rather than a tip; with all
        // fields set it returns gitmanage and stores the URL for app2 with no user.
        Store.get().rows("bos_devportal_bizcloud").add(Store.get().toObject("bos_devportal_bizcloud",
                JSONObject.parseObject("{'id':'c1','number':'DevCloud'}")));
        Store.get().find("bos_devportal_bizapp", "app2").set("bizcloud", "c1");
        kd.bos.form.FormShowParameter m = new kd.bos.form.FormShowParameter();
        m.setFormId("bos_devp_gitmanage");
        m.setCustomParam("bizappid", "app2");
        StandInView manager = host.open(m, null);
        host.step("click:btnok");
        assertEquals(1, count("[bos_devp_gitmanage] message: git地址不能为空。"));
        host.step("set:giturl=" + remote);
        host.step("set:gitbranch=master");
        host.step("set:gitrootpath=metadata");
        host.step("set:gitrepository=" + dir.resolve("local3"));
        host.step("click:btnok");
        assertEquals("gitmanage", manager.getReturnData());
        assertEquals(remote, new kd.bos.devportal.business.git.GitSettingDao().getSetting("app2", null, null).getString("giturl"));
    }
}
