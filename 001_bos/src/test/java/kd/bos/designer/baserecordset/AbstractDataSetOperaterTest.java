/*
 * Each test creates the tk_kdtest_order table, fills rows, then runs AbstractDataSetOperater's
 * export and import, deleting the rows in between so the final count or value can only come from
 * the import. The first test goes through SVN with a settings JSON, and the second exports
 * straight to a temporary folder.
 */
package kd.bos.designer.baserecordset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import standin.Store;

/** A bill's data exported as SQL, committed to its SVN library (a file:// repository here) and imported back. */
class AbstractDataSetOperaterTest {

    @TempDir
    Path tmp;

    /**
     * Returns 0 when the count query yields no row.
     */
    private static int rows() {
        return DB.query(DBRoute.base, "select count(*) from tk_kdtest_order", rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void theBillsRowsAreCommittedAsSqlAndImportBack() throws Exception {
        Store.load(Path.of("../data/designer.json"));
        DB.execute(DBRoute.base, "create table tk_kdtest_order (fid varchar(36) primary key, fbillno varchar(30))");
        DB.execute(DBRoute.base, "insert into tk_kdtest_order values ('1', 'SO-001'), ('2', 'SO-002')");
        SVNURL root = SVNRepositoryFactory.createLocalRepository(tmp.resolve("repo").toFile(), true, false);
        // svnpath is the repository root, localpath the working copy folder under tmp, annotation
        // the commit message, and ids an empty array.
        JSONObject svn = new JSONObject();
        svn.put("svnpath", root.toString());
        svn.put("localpath", tmp.resolve("wc").toString());
        svn.put("username", "dev");
        // The password is stored encoded with Encrypters rather than as plain text.
        svn.put("password", Encrypters.encode("secret"));
        svn.put("annotation", "base data");
        svn.put("ids", new JSONArray());
        AbstractDataSetOperater operater = new AbstractDataSetOperater("kdtest_order", svn);

        // An empty result is what the test counts as success.
        assertTrue(operater.commitBaseDataToSvn().isEmpty());
        SVNRepository repository = SVNRepositoryFactory.create(root);
        // A fresh repository starts at revision 0, so one commit gives 1.
        assertEquals(1, repository.getLatestRevision());
        ByteArrayOutputStream sql = new ByteArrayOutputStream();
        // The SQL file sits at the repository root, and each row becomes one insert with its
        // columns in upper case.
        repository.getFile("unittest_kdtest_order_pre_ins.SQL", -1, null, sql);
        assertTrue(sql.toString(StandardCharsets.UTF_8).contains("insert into tk_kdtest_order ( FID, FBILLNO) values ( '2', 'SO-002');"));

        DB.execute(DBRoute.base, "delete from tk_kdtest_order");
        // Imports from the working copy folder given as localpath.
        assertTrue(operater.impBaseData("kdtest_order", tmp.resolve("wc").toString()).isEmpty());
        assertEquals(2, rows());
    }

    @Test
    void aTextWithALineBreakIsExportedAndImportsBack() throws Exception {
        Store.load(Path.of("../data/designer.json"));
        DB.execute(DBRoute.base, "create table tk_kdtest_order (fid varchar(36) primary key, fbillno varchar(30))");
        // CHAR(10) puts a line break inside the bill number, so the round trip must keep a value
        // that spans two lines.
        DB.execute(DBRoute.base, "insert into tk_kdtest_order values ('1', 'SO-001' || CHAR(10) || 'B')");
        // The one-argument constructor takes no SVN settings; export and import then use the
        // folder passed to each call.
        AbstractDataSetOperater operater = new AbstractDataSetOperater("kdtest_order");
        // The export reports failure under the key error, so its absence means success.
        assertTrue(operater.expBaseData(tmp.toString()).get("error") == null);
        DB.execute(DBRoute.base, "delete from tk_kdtest_order");
        assertTrue(operater.impBaseData("kdtest_order", tmp.toString()).isEmpty());
        assertEquals("SO-001\nB", DB.query(DBRoute.base, "select fbillno from tk_kdtest_order", rs -> rs.next() ? rs.getString(1) : null));
    }
}
