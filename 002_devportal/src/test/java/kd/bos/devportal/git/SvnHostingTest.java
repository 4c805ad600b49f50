package kd.bos.devportal.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import kd.bos.devportal.business.hosting.SVNCodeHostingServiceImpl;
import standin.Store;

/** SVN code hosting with SVNKit on a repository made here (file://). */
class SvnHostingTest {
    @TempDir
    Path dir;

    @Test
    void checksInPagesReadsLocksAndDeletesThem() throws Exception {
        SVNURL repo = SVNRepositoryFactory.createLocalRepository(dir.resolve("repo").toFile(), true, false);
        Store.load("{'data':{'bos_formmeta':[{'id':'f1','number':'page_a','data':'v1'}]}}");
        SVNCodeHostingServiceImpl svn = new SVNCodeHostingServiceImpl();
        String metadata = repo + "/metadata";
        // The metadata folder does not exist in the new repository yet, so the path check reports
        // failed.
        assertEquals("failed", svn.checkSvnPath(metadata, "dev", "pw").get("message"));

        File work = dir.resolve("work").toFile();
        work.mkdirs();
        Files.writeString(work.toPath().resolve("page_a.dym"), "<Form number=\"page_a\">v1</Form>");
        // The working folder already holds page_a.dym; the files passed in are the ones the
        // checkout puts under version control.
        assertEquals("success", svn.checkoutAppMetadata(work, repo.toString(), work.listFiles(), "dev", "pw").get("message"));
        Map<String, Object> commit = svn.commitAppMetadata(work, repo.toString(), "dev", "pw", "check in");
        assertEquals("success", commit.get("message"));
        // readFile takes a path relative to the repository URL given.
        assertEquals("<Form number=\"page_a\">v1</Form>", svn.readFile(repo.toString(), "page_a.dym", "dev", "pw"));

        Files.createDirectories(work.toPath().resolve("metadata"));
        // The move only changes the working folder; the repository gets metadata/page_a.dym from
        // the URL-to-URL copy below.
        Files.move(work.toPath().resolve("page_a.dym"), work.toPath().resolve("metadata/page_a.dym"));
        org.tmatesoft.svn.core.wc.SVNClientManager manager = org.tmatesoft.svn.core.wc.SVNClientManager.newInstance();
        // The copy runs on the server from HEAD, is not a move and creates missing parent folders,
        // so the file also stays at the root.
        manager.getCopyClient().doCopy(new org.tmatesoft.svn.core.wc.SVNCopySource[] {new org.tmatesoft.svn.core.wc.SVNCopySource(
                org.tmatesoft.svn.core.wc.SVNRevision.HEAD, org.tmatesoft.svn.core.wc.SVNRevision.HEAD, repo.appendPath("page_a.dym", false))},
                repo.appendPath("metadata/page_a.dym", false), false, true, true, "into metadata", null);
        assertEquals("success", svn.checkSvnPath(metadata, "dev", "pw").get("message"));
        // getLockUser is given the page id f1 and its type rather than a path; no lock exists yet,
        // so it answers null.
        assertNull(svn.getLockUser("f1", "PAGE_TYPE", repo.toString(), "dev", "pw"));
        org.tmatesoft.svn.core.io.SVNRepository r = SVNRepositoryFactory.create(repo);
        // A second connection authenticated as other, with an empty password, takes the lock, so
        // the holder differs from the dev user the service uses.
        r.setAuthenticationManager(org.tmatesoft.svn.core.wc.SVNWCUtil.createDefaultAuthenticationManager("other", new char[0]));
        r.lock(Map.of("metadata/page_a.dym", -1L), "editing", false, null);
        assertEquals("other", svn.getLockUser("f1", "PAGE_TYPE", repo.toString(), "dev", "pw"));

        java.util.Map<String, String> unlock = new java.util.HashMap<>();
        // Unlocking needs the lock's token, which is read back from the repository.
        unlock.put("metadata/page_a.dym", r.getLock("metadata/page_a.dym").getID());
        r.unlock(unlock, true, null);
        // The delete takes full URLs, so the metadata URL is joined with the file name.
        assertEquals("success", svn.deleteSVN(repo.toString(), "dev", "pw", List.of(metadata + "/page_a.dym"), "delete").get("message"));
        // After the delete, the check on the file's own path reports failed.
        assertEquals("failed", svn.checkSvnPath(metadata + "/page_a.dym", "dev", "pw").get("message"));
    }
}
