/*
 * Covers DeployResultInfo's result state and ordering, and ConfDeployServiceFactory's lookup of
 * services by name, including a permission-item export that writes an SQL script. A result moves
 * with the messages added to it: a warning makes it warn, an error makes it fail, and later
 * warnings or info lines leave fail in place. Sorting orders infos by their seq.
 */
package kd.bos.devportal.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.devportal.upgrade.entity.DeployResultEnum;
import kd.bos.devportal.upgrade.entity.DeployResultInfo;
import kd.bos.devportal.upgrade.factory.ConfDeployServiceFactory;

/** Deploy results and the factory of the configuration deploy services. */
class DeployServicesTest {

    @Test
    void resultRisesWithTheMessagesAndResultsSortBySequence() {
        DeployResultInfo info = new DeployResultInfo("a.zip");
        info.addWarnMsg("old column kept");
        assertEquals("warn", info.getResult());
        assertEquals("成功(有警告)", DeployResultEnum.WARN.getDesc());
        info.addErrorMsg("table missing");
        assertEquals("fail", info.getResult());
        // Each error message is stored with a CRLF appended.
        assertEquals(List.of("table missing\r\n"), info.getErrorMsgList());

        List<DeployResultInfo> list = new ArrayList<>();
        for (int seq : new int[] {3, 1, 2}) {
            DeployResultInfo r = new DeployResultInfo("f" + seq);
            r.setSeq(seq);
            list.add(r);
        }
        // Sequences 3, 1 and 2 sort ascending, so f1 comes first.
        Collections.sort(list);
        assertEquals("f1", list.get(0).getFileName());
    }

    @Test
    void anInfoLineOrAWarningAfterAnErrorKeepsTheFailure() {
        DeployResultInfo info = new DeployResultInfo("a.app");
        info.addErrorMsg("deploy failed");
        info.addInfo("checked");
        assertEquals("fail", info.getResult());
        info.addWarnMsg("referenced app missing");
        assertEquals("fail", info.getResult());
    }

    @Test
    void anUnknownServiceNameFailsWithTheAppName() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ConfDeployServiceFactory.getService("MenuDataDeployService"));
        // The message embeds the requested name, here one that the factory maps to no service.
        assertEquals("MenuDataDeployService对应的服务实现在devportal未找到", e.getMessage());
    }

    @Test
    void permissionItemsExportTheChosenRowsAsAnInsertScriptFile(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        // Seeds a table holding three permission items, and one bos_formmeta design that maps
        // entity test_permitem to that table, with its number field stored in column fnumber.
        standin.Store.load("{'sql':['create table t_test_permitem (fid varchar(20), fnumber varchar(30))',"
                + "\"insert into t_test_permitem values ('p1', 'view'), ('p2', 'edit'), ('p3', 'audit')\"],"
                + "'data':{'bos_formmeta':[{'id':'E1','number':'test_permitem','entitymeta':{'_Type_':'EntityMetadata','Id':'E1','Key':'test_permitem',"
                + "'Items':[{'_Type_':'BaseEntity','Id':'E1','Key':'test_permitem','TableName':'t_test_permitem'},"
                + "{'_Type_':'TextField','Id':'fd1','Key':'number','ParentId':'E1','FieldName':'fnumber'}]}}]}}");
        java.util.Map<String, Object> ret = ConfDeployServiceFactory.getService("PermItemDataDeployService")
                .exportDeployDatas("test_permitem", List.of("p1", "p3"), "permitem.sql", dir.toString());
        // sqlfilename comes back as a JSON array string of the written file names, not as a list.
        assertEquals(Boolean.TRUE, ret.get("success"));
        assertEquals("[\"permitem.sql\"]", ret.get("sqlfilename"));
        String script = java.nio.file.Files.readString(dir.resolve("permitem.sql"));
        // Two INSERT statements split the script into three pieces, hence the minus one; only p1
        // and p3 were asked for, so view and audit appear and edit does not.
        assertEquals(2, script.split("INSERT INTO t_test_permitem").length - 1);
        assertEquals(true, script.contains("'view'") && script.contains("'audit'") && !script.contains("'edit'"));
    }
}
