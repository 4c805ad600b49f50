/*
 * Loads the designer data file into the store, inserts two apps and two form designs through SQL
 * on the meta route, and marks one extension row as published. It then checks that the collector
 * reports the extension table's name and its three counters, each as a string rather than a
 * number.
 */
package kd.bos.designer.bizobjext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Store;

/** The host's data collection of business object extensions: apps extended, extensions, published ones. */
class BizObjectExtDataCollectServiceImplTest {

    @Test
    void countsTheExtendedAppsTheExtensionsAndThePublishedOnes() throws Exception {
        Store.load(Path.of("../data/designer.json"));
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp(fid, fmasterid) values ('A1', 'A1'), ('A2', 'A2')");
        DB.execute(DBRoute.meta, "insert into t_meta_formdesign(fid, fnumber, fbizappid) values ('F1', 'kdtest_order', 'A1'), ('F2', 'kdtest_stockin', 'A2')");
        // Every row of the extension table is rewritten here, so F2 ends up the only published row
        // whatever the data file held, which is why numExt12 is expected to be 1.
        DB.execute(DBRoute.meta, "update t_meta_bizobj_ext set fispublished = case when fid = 'F2' then '1' else '0' end");

        Map<String, Object> data = new BizObjectExtDataCollectServiceImpl().collectData();
        assertEquals("t_meta_bizobj_ext", data.get("table_name"));
        assertEquals("2", data.get("numExt10"));
        assertEquals("2", data.get("numExt11"));
        assertEquals("1", data.get("numExt12"));
    }
}
