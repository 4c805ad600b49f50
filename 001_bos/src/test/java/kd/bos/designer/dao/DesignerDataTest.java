/*
 * Covers the designer's save round trip. F1's design is loaded as nested maps and edited in place
 * through the Items lists of its form and entity sections. It is then saved and read back both as
 * form metadata and as designer content. A second case checks that saving is refused when no
 * developer is set or the form key ends in _mob, and that a refused save leaves the stored number
 * unchanged.
 */
package kd.bos.designer.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import standin.Store;

class DesignerDataTest {

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/designer.json"));
    }

    /**
     * Returns the first map in the section's Items list whose Key equals key, or null when none
     * matches; the map is the live item, so a put on it changes the content later passed to save.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(Map<String, Object> content, String meta, String key) {
        for (Map<String, Object> i : (List<Map<String, Object>>) ((Map<String, Object>) content.get(meta)).get("Items")) {
            if (key.equals(i.get("Key"))) return i;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Test
    void saveWritesTheDesignBackAndTheFormReadsIt() {
        Map<String, Object> content = MetadataDao.loadDesignerMetadata("F1");
        item(content, "formmeta", "kdtest_order").put("Name", "销售订单（新）");
        item(content, "entitymeta", "billno").put("MaxLength", 50);

        Map<String, Object> result = new DesignerData().save(content);

        // The message supplier runs only when the assertion fails and lists the error texts, so a
        // failed save shows its reasons.
        assertEquals(Boolean.TRUE, result.get("success"), () -> String.valueOf(((List<ErrorInfo>) result.get("errors")).stream().map(ErrorInfo::getError).toList()));
        FormMetadata form = (FormMetadata) MetadataDao.readMeta("F1", MetaCategory.Form);
        assertEquals("销售订单（新）", form.getRootAp().getName().toString());
        // Reloading the designer content proves the new length was stored and was not only kept in
        // the edited map.
        assertEquals(50, item(MetadataDao.loadDesignerMetadata("F1"), "entitymeta", "billno").get("MaxLength"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void saveRefusesWithoutADeveloperAndAMobileSuffixedKey() {
        Map<String, Object> content = MetadataDao.loadDesignerMetadata("F1");
        // An empty isv setting makes the save fail, with the unregistered-developer text as its
        // first error.
        Store.get().setSetting("isv", "");
        Map<String, Object> result = new DesignerData().save(content);
        assertFalse((Boolean) result.get("success"));
        assertTrue(((List<ErrorInfo>) result.get("errors")).get(0).getError().contains("当前数据中心未注册开发商"));

        // The developer is set back before the second attempt, so only the _mob key can cause this
        // refusal; the same content map is reused.
        Store.get().setSetting("isv", "kdtest");
        item(content, "formmeta", "kdtest_order").put("Key", "kdtest_order_mob");
        result = new DesignerData().save(content);
        assertFalse((Boolean) result.get("success"));
        assertTrue(((List<ErrorInfo>) result.get("errors")).get(0).getError().contains("'_mob'"));
        // F1 still has its old number, so the refused save wrote nothing.
        assertEquals("kdtest_order", MetadataDao.getNumberById("F1"));
    }
}
