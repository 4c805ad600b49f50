/*
 * Checks MetaIsvCheck's rule on the developer prefix: unchanged metadata passes, while metadata
 * with one added field whose FieldName lacks the prefix fails and opens a result form listing that
 * field. The metadata is loaded twice, one copy kept as the baseline and the other given the new
 * field.
 */
package kd.bos.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.dao.MetadataDao;
import standin.Host;
import standin.StandInView;
import standin.Store;

class MetaIsvCheckTest {

    @SuppressWarnings("unchecked")
    @Test
    void aNewFieldWithoutTheDeveloperPrefixIsListedAndStopsTheSave() throws Exception {
        Store.load(Path.of("../data/designer.json"));
        Host host = new Host();
        StandInView view = host.open("meta_log");
        Map<String, Object> origin = MetadataDao.loadDesignerMetadata("F1");
        Map<String, Object> content = MetadataDao.loadDesignerMetadata("F1");
        // The field hangs under F1 with column name fprice, which lacks the expected prefix.
        Map<String, Object> field = new HashMap<>();
        field.put("_Type_", "TextField");
        field.put("Id", "fd2");
        field.put("Key", "price");
        field.put("Name", "价格");
        field.put("ParentId", "F1");
        field.put("FieldName", "fprice");
        ((List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items")).add(field);

        // Metadata compared with its own JSON has nothing new, so the check passes.
        assertTrue(MetaIsvCheck.check(view, origin, SerializationUtils.toJsonString(origin)));
        // With the baseline as the old JSON, only the added field is judged, and false tells the
        // caller to stop the save.
        assertFalse(MetaIsvCheck.check(view, content, SerializationUtils.toJsonString(origin)));

        // The failed check leaves its result form as the active view, with one row per offending
        // field.
        StandInView result = host.active();
        assertEquals("bos_designer_isvcheckresult", result.getFormId());
        assertEquals(1, result.getModel().getEntryRowCount("entryentity"));
        assertEquals("价格", result.getModel().getValue("name", 0));
        assertEquals("字段名 fprice 不符合规范：fk_kdtest_", result.getModel().getValue("descriptions", 0));
    }
}
