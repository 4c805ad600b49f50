/*
 * Checks the entity designer's save on F1's designer content, loaded in zh_CN. Renaming the first
 * entity item is written through to the form's root name. A second item with a repeated key, or a
 * key starting with a digit, makes the save return a single error text.
 */
package kd.bos.designer.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import standin.Store;

/** The entity designer's save: the main entity's name goes to the form too; field keys are checked per entity. */
class EntityDesignerDataTest {

    @BeforeEach
    void load() throws Exception {
        Store.load(Path.of("../data/designer.json"));
    }

    /**
     * Returns the live Items list of the entitymeta section, so adding to it or changing its maps
     * alters the content that is saved.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entityItems(Map<String, Object> content) {
        return (List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
    }

    @Test
    void renamingTheMainEntityRenamesTheForm() {
        EntityDesignerData data = new EntityDesignerData();
        Map<String, Object> content = data.loadDesignerMetadata("F1", "zh_CN");
        entityItems(content).get(0).put("Name", "销售合同");
        assertEquals(Boolean.TRUE, data.save(content).get("success"));
        assertEquals("销售合同", ((FormMetadata) MetadataDao.readMeta("F1", MetaCategory.Form)).getRootAp().getName().toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    void aRepeatedOrDigitLedFieldKeyIsRefused() {
        EntityDesignerData data = new EntityDesignerData();
        Map<String, Object> content = data.loadDesignerMetadata("F1", "zh_CN");
        // A shallow copy of the second item gets a new Id but keeps its Key billno, so that key
        // appears twice.
        Map<String, Object> copy = new LinkedHashMap<>(entityItems(content).get(1));
        copy.put("Id", "fd9");
        entityItems(content).add(copy);
        Map<String, Object> result = data.save(content);
        assertEquals(List.of("billno 标识重复。"), ((List<ErrorInfo>) result.get("errors")).stream().map(ErrorInfo::getError).collect(Collectors.toList()));
        // The copy stays in the content. With its Key now 9billno the duplicate is gone, leaving
        // only the digit rule to fail.
        copy.put("Key", "9billno");
        result = data.save(content);
        assertEquals(List.of("字段标识:9billno 不能以[0-9]数字开头"), ((List<ErrorInfo>) result.get("errors")).stream().map(ErrorInfo::getError).collect(Collectors.toList()));
    }
}
