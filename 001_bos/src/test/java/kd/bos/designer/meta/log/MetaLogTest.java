/*
 * Covers the design log through the Host and the metadata log service. The log list's clean action
 * asks for confirmation, removes rows from the loaded data and refreshes the list. Each logged
 * save of a form becomes a new numbered version that holds the design's XML at that moment.
 */
package kd.bos.designer.meta.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import standin.Host;
import standin.Store;

class MetaLogTest {

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/designer.json"));
    }

    @Test
    void cleaningKeepsTheLastHalfYearAndRefreshesTheList() {
        Host host = new Host();
        host.open("meta_log");
        // The loaded data holds two log rows before cleaning.
        assertTrue(host.transcript().contains("[meta_log] rows 2 of 2"));
        // The clean item only asks first; nothing is removed until the confirmation is answered
        // Yes.
        host.step("item:toolbarap/cleanlog");
        assertTrue(host.transcript().contains("[meta_log] confirm: 将保留最近半年的记录，确认清理？ [YesNo]"));
        host.step("confirm:Yes");
        // After cleaning, only the row with id 902 is left in the store.
        assertEquals(List.of(902L), Store.get().rows("meta_log").stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        assertTrue(host.transcript().contains("[meta_log] refresh billlistap = "));
        assertTrue(host.transcript().contains("[meta_log] rows billlistap = 1 of 1"));
    }

    @Test
    void eachLoggedSaveIsANewVersionWithTheDesignOfThatTime() {
        // Emptying the log first makes the two saves below the only versions of F1, so numbering
        // starts at 1.
        Store.get().rows("meta_log").clear();
        MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
        logService.addMetaLog("F1", "kdtest_order", MetaLogType.FormDesign.getValue(), 1001L, MetaType.Form.getValue());
        DynamicObject form = Store.get().find("bos_formmeta", "F1");
        // The stored form's name changes between the two calls, so each version captures a
        // different design.
        form.set("name", "销售订单2");
        logService.addMetaLog("F1", "kdtest_order", MetaLogType.FormDesign.getValue(), 1002L, MetaType.Form.getValue());

        List<MetaLog> logs = MetaLogDao.getMetaLogById("F1", 0, 10);
        assertEquals(2, logs.size());
        // The highest version of F1 equals the number of logged saves, 2.
        assertEquals(2L, MetaLogDao.getVersionById("F1"));
        for (MetaLog log : logs) {
            MetaLog data = MetaLogDao.getDataById(log.getId());
            assertEquals(log.getVersion(), data.getVersion());
            assertTrue(data.getXml().contains("kdtest_order"));
        }
        // The versions are sorted before comparing because the order in which the logs are listed
        // is not checked.
        assertEquals(List.of(1L, 2L), logs.stream().map(MetaLog::getVersion).sorted().collect(Collectors.toList()));
    }
}
