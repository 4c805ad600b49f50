/*
 * Builds a bare Git repository in a JUnit temp folder, clones it into a per-user folder and pushes
 * two page files. It then seeds Store with an app whose page f1 differs from the pushed version
 * while f2 matches it. GitUtil.chooseFileByAppId is called with the first plugin of an owner form
 * and opens the file-chooser form. The test checks which changes are listed, the file written into
 * the clone and the JSON the chooser returns. The user's encoded Git name is saved through
 * UserCacheInfo before the call, and the same encoded name goes in as gitmsg.
 */
package kd.bos.devportal.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Host;
import standin.StandInView;
import standin.Store;

/**
 * Choosing an app's files to commit: the app's pages are exported into the user's clone of a bare repository
 * made here (file://), the changed ones are listed, and the commit returns the chosen pages to the app list.
 */
class GitChooseFileTest {
    @TempDir
    Path dir;

    @Test
    void commitReturnsTheChosenChangedPages() throws Exception {
        File bare = dir.resolve("remote.git").toFile();
        Git.init().setBare(true).setInitialBranch("master").setDirectory(bare).call().close();
        String remote = "file://" + bare.getAbsolutePath().replace("\\", "/");
        // The clone sits under local, then the user's phone, the account acc1 and dev, matching
        // the user, the accountId setting and the gitrepository folder seeded below.
        File personal = dir.resolve("local/13800000000/acc1/dev").toFile();
        try (Git git = Git.cloneRepository().setURI(remote).setDirectory(personal).call()) {
            Files.createDirectories(personal.toPath().resolve("metadata"));
            Files.writeString(personal.toPath().resolve("metadata/page_a.dym"), "<Form number=\"page_a\">v1</Form>");
            Files.writeString(personal.toPath().resolve("metadata/page_b.dym"), "<Form number=\"page_b\">v1</Form>");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("first pages").setAuthor("dev", "d@x").call();
            // The push leaves v1 of both pages on master in the bare repository, so the clone and
            // the remote share that base.
            git.push().call();
        }
        // formatted puts the remote URL into giturl and the local folder into gitrepository.
        // page_a's stored design is v2 and page_b's is v1, so only page_a differs from the clone.
        Store.load(("{'settings':{'accountId':'acc1'},'currentUser':1,'users':[{'id':1,'name':'dev','phone':'13800000000'}],"
                + "'data':{'bos_devportal_bizapp':[{'id':'app1','number':'devapp'}],"
                + "'bos_devp_metadataunit':[{'id':'u1','bizapp':'app1','number':'order','name':'订单'}],"
                + "'bos_devportal_unitrelform':[{'id':'r1','bizapp':'app1','bizunit':'u1','form':'f1'},{'id':'r2','bizapp':'app1','bizunit':'u1','form':'f2'}],"
                + "'bos_formmeta':[{'id':'f1','number':'page_a','name':'页面A','bizappid':'app1','data':'<Form number=\"page_a\">v2</Form>'},"
                + "{'id':'f2','number':'page_b','name':'页面B','bizappid':'app1','data':'<Form number=\"page_b\">v1</Form>'}],"
                + "'svnmanage':[{'id':'s1','bizappid':'app1','managetype':'git','giturl':'%s','gitrepository':'%s',"
                + "'gitbranch':'master','gitrootpath':'metadata','gitusername':''}]}}")
                .formatted(remote, dir.resolve("local").toString().replace("\\", "/")));
        Host host = new Host();
        new UserCacheInfo(Encrypters.encode("dev"), Encrypters.encode("pw")).saveUserInfo(Encrypters.encode("dev"));
        StandInView owner = host.open("bos_devp_pull_detail");
        JSONObject arg = new JSONObject();
        arg.put("bizappid", "app1");
        arg.put("gitmsg", Encrypters.encode("dev"));
        // The owner form's plugin is the one GitUtil opens the chooser from; the chooser then
        // becomes the active view.
        GitUtil.chooseFileByAppId(arg, (AbstractFormPlugin) owner.plugins().get(0));

        StandInView chooser = host.active();
        assertEquals("bos_devp_gitchoosefile", chooser.getFormId());
        // only the page whose design differs from the clone is listed
        assertEquals(1, chooser.getModel().getEntryRowCount("entryentity"));
        assertEquals("page_a", chooser.getModel().getValue("number", 0));
        assertEquals("Modified", chooser.getModel().getValue("status", 0));
        // The app's current design of page_a has been written over the clone's v1 file.
        assertEquals("<Form number=\"page_a\">v2</Form>", Files.readString(personal.toPath().resolve("metadata/page_a.dym")));
        // With checkinapp off and no row selected, OK only gives a tip.
        host.step("set:checkinapp=false");
        host.step("click:btnok");
        assertTrue(host.transcript().contains("[bos_devp_gitchoosefile] tip: 请先选择要提交的文件。"));
        host.step("set:select=true");
        host.step("click:btnok");
        JSONObject back = JSONObject.parseObject((String) chooser.getReturnData());
        assertEquals("commit", back.getString("gitoperatekey"));
        // Only the selected row's page id, f1, is returned, and no scripts are returned, as a JSON
        // string of arrays.
        assertEquals("[\"f1\"]", back.getString("pageids"));
        assertEquals("[]", back.getString("scriptids"));
        assertTrue(chooser.isClosed());
    }
}
