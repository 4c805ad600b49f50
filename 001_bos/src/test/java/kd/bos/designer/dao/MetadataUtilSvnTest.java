/*
 * Builds a file-based SVN repository in a temporary folder with SVNKit and points MetadataUtil at
 * it through a setting file on the class path. It also registers a subsystem whose library address
 * is /app1. The test then checks out the still empty library, exports F1's metadata into the
 * working copy, and commits the exported XML files. Finally it checks the committed file and the
 * repository's revision.
 */
package kd.bos.designer.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

import standin.Store;

/** Exports a form's metadata into the SVN working copy of its subsystem and commits it, on a file:// repository. */
class MetadataUtilSvnTest {

    @TempDir
    Path tmp;

    @Test
    void exportedMetadataIsCommittedToTheSubsystemsLibrary() throws Exception {
        // Creates an empty repository at revision 0; the returned URL is the root that every later
        // path is appended to.
        SVNURL root = SVNRepositoryFactory.createLocalRepository(tmp.resolve("repo").toFile(), true, false);
        SVNClientManager client = SVNKitUtil.getClientManager(root.toString(), null, null);
        // Both folders are created in one commit, which takes the repository to revision 1, so the
        // metadata commit below is expected to reach revision 2.
        client.getCommitClient().doMkDir(new SVNURL[] {root.appendPath("app1/Metadata", false), root.appendPath("app1/DbSchema", false)},
                "layout", null, true);
        // The fixed library address in MetadataUtil is pointed at this machine by its setting file.
        Path config = Path.of(MetadataUtil.class.getResource("/").toURI()).resolve(MetadataUtil.SVNCONFIGRESOURCE);
        // The setting file holds the library root with a trailing slash and the working copy
        // folder with forward slashes, so a Windows path is written the same way.
        Files.write(config, List.of("lib=" + root + "/", "path=" + tmp.resolve("wc").toString().replace('\\', '/')), StandardCharsets.UTF_8);
        // The setting file sits in the class path root, so the finally block deletes it even when
        // an assertion fails, and later tests do not read it.
        try {
            Store.load(Path.of("../data/designer.json"));
            // A subsystem row is added directly to the loaded store; its number sub1 is what
            // getLibAddress and the later calls look up.
            Store.get().rows("bos_subsystem").add(Store.get().toObject("bos_subsystem",
                    com.alibaba.fastjson.JSON.parseObject("{'number':'sub1','libaddress':'/app1','libname':''}")));

            MetadataUtil util = new MetadataUtil();
            LibAddress lib = MetadataUtil.getLibAddress("sub1");
            OperationInfo checkout = new OperationInfo();
            util.checkOutFiles("sub1", lib, new String[] {"kdtest_order"}, checkout);
            // The library holds no files yet, so every checkout error must report a missing file;
            // an empty error list also passes.
            assertTrue(checkout.getErrorMessage().stream().allMatch(m -> m.contains("文件不存在")), checkout.getErrorMessageString());

            OperationInfo exported = util.expMetadata("F1", lib);
            List<String> xmlFiles = exported.getFilePath().stream().filter(f -> f.endsWith(".xml")).collect(Collectors.toList());
            // Only paths ending in .xml are counted and four are expected; on failure the message
            // shows all exported paths and errors.
            assertEquals(4, xmlFiles.size(), exported.getFilePathString() + exported.getErrorMessageString());

            OperationInfo committed = util.commitToSVN(xmlFiles, "sub1", lib);
            assertTrue(committed.getErrorMessage().isEmpty(), committed.getErrorMessageString());
            SVNRepository repository = SVNRepositoryFactory.create(root);
            assertEquals(SVNNodeKind.FILE, repository.checkPath("app1/Metadata/kdtest_order_form.xml", -1));
            assertEquals(2, repository.getLatestRevision());
        } finally {
            Files.deleteIfExists(config);
        }
    }
}
