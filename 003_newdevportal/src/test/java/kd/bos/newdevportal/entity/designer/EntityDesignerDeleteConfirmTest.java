/*
 * Opens the delete confirm page with custom params for a non-entity field (key amount, id c2, from
 * item field) over ../data/entitydesigner.json, checks the layout-reference hint set on the main
 * label, then presses still-delete and checks the data the page returns.
 */
package kd.bos.newdevportal.entity.designer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** The delete confirm of the entity designer: a field still in a layout gets the layout hint; deleting returns the item. */
class EntityDesignerDeleteConfirmTest {

    @Test
    void stillDeletingReturnsTheItemToTheDesigner() throws Exception {
        Store.load(Path.of("../data/entitydesigner.json"));
        Host host = new Host();
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("entitydesignerdeleteconfirmplugin");
        p.setCustomParams(com.alibaba.fastjson.JSON.parseObject("{\"isEntity\":false,\"key\":\"amount\",\"id\":\"c2\",\"fromitem\":\"field\"}"));
        host.open(p, null);
        assertTrue(host.transcript().contains("[entitydesignerdeleteconfirmplugin] text labelap_mainhint = 字段已经被布局引用，不允许删除，如需删除请在引用布局中解除关联后再删除。"));
        host.step("click:btn_still_delete");
        // The returned JSON holds fromitem, id and key, but not the isEntity flag that was passed
        // in.
        assertTrue(host.transcript().contains("[entitydesignerdeleteconfirmplugin] returnData: {\"fromitem\":\"field\",\"id\":\"c2\",\"key\":\"amount\"}"));
    }
}
