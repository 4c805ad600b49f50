/*
 * Tests the dynamic query editor against data loaded from query.json, with the form opened for app
 * a1 before each test. The save test sets number, name and main entity, and answers the
 * field-import picker with dotted field paths. After saving, it reads the metadata back through
 * MetadataDao to check the root entity name, the select-field aliases and their display names.
 */
package kd.bos.designer.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import standin.Host;
import standin.Store;

class QueryDynSourcePlugInTest {

    /**
     * JUnit 5 creates a new test instance per test method, so each test gets a fresh Host.
     */
    private final Host host = new Host();

    @BeforeEach
    void load() throws Exception {
        // A relative path, resolved against the working directory when the tests run.
        Store.load(Path.of("../data/query.json"));
        host.open("cts_querydynsource?currentBizAppId=a1");
    }

    @Test
    void buildsAQueryOfTheMainEntitysFieldsAndSavesIt() {
        host.step("set:number=kdtest_q1");
        host.step("set:name=销售查询");
        host.step("set:mainentityname=sal_order");
        host.step("item:advcontoolbarselectfield/btnqueryfieldimport");
        // the field tree offered: the bill's fields and the referenced customer's
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[cts_querydynsource] showForm cts_queryfieldf7")
                && l.contains("sal_order.customer.number") && l.contains("单据编号")));
        // The reply is one JSON string of comma-separated paths, each prefixed with the main
        // entity sal_order.
        host.step("reply:\"sal_order.billno,sal_order.billentry.qty,sal_order.customer.number\"");
        host.step("item:toolbarap/barsave");
        assertTrue(host.transcript().contains("[cts_querydynsource] success: 保存成功。"));

        String id = MetadataDao.getIdByNumber("kdtest_q1", MetaCategory.Entity);
        QueryEntity query = (QueryEntity) ((EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity)).getRootEntity();
        assertEquals("sal_order", query.getEntityName());
        // Aliases drop the main-entity prefix; for example, sal_order.billentry.qty is stored as
        // billentry.qty.
        assertEquals("billno,billentry.qty,customer.number", String.join(",", query.getSelectFields().stream().map(f -> f.getAlias()).toArray(String[]::new)));
        // the saved display names, as the query reopens with them
        assertEquals("单据编号,明细.数量,客户.编码", String.join(",", query.getSelectFields().stream().map(f -> f.getLocaleDisplayName().getLocaleValue()).toArray(String[]::new)));
        // After the save the form shows three select-field rows, one per imported path.
        assertEquals(3, host.active().getModel().getEntryRowCount("queryselectfieldsentry"));
    }

    @Test
    void aNumberWithOtherThanLettersDigitsAndUnderscoresFailsTheCheck() {
        // The hyphen in q-1 breaks the letters, digits and underscore rule, so saving stops with a
        // check-failed message.
        host.step("set:number=q-1");
        host.step("item:toolbarap/barsave");
        assertTrue(host.transcript().stream().anyMatch(l -> l.startsWith("[cts_querydynsource] message: 校验失败 / 编码格式不正确，只能包含字母数字和下划线")));
    }
}
