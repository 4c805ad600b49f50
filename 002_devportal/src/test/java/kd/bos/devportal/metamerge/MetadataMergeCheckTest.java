/*
 * Calls MetadataMergeCheck directly on metadata objects built in code, with no Host or Store
 * involved. item gives an element the same id, key and name and sets its parent, and find picks a
 * check result by its description text. The page test builds a form whose control lost points at a
 * missing parent, plus an entity with one quantity field lacking a unit field, and expects both
 * checks to fail. Passing an old form that holds gone then clears the parent failure. The app test
 * gives menu m3 a parent m9 that no menu has.
 */
package kd.bos.devportal.metamerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;

/** The checks of a merged metadata against its old version. */
class MetadataMergeCheckTest {

    /**
     * Because the name equals the id, detail messages show the id twice, as in lost(lost).
     */
    private static <T extends kd.bos.metadata.AbstractElement> T item(T item, String id, String parentId) {
        item.setId(id);
        item.setKey(id);
        item.setName(new LocaleString(id));
        item.setParentId(parentId);
        return item;
    }

    private static CheckItem find(List<CheckItem> items, String description) {
        // Returns null when no check has that description, so a renamed check makes the caller's
        // isStatus call throw.
        return items.stream().filter(i -> i.getDescription().equals(description)).findFirst().orElse(null);
    }

    @Test
    void pageChecksFindMissingParentsAndQuantitiesWithoutUnit() {
        FormMetadata form = new FormMetadata();
        List<ControlAp<?>> controls = new ArrayList<>();
        // The root FormAp has no parent, and panel's parent root exists, so lost is the only
        // control the parent check can report.
        controls.add(item(new FormAp(), "root", null));
        controls.add(item(new ControlAp<Object>(), "panel", "root"));
        controls.add(item(new ControlAp<Object>(), "lost", "gone"));
        form.setItems(controls);
        EntityMetadata entity = new EntityMetadata();
        List<EntityItem<?>> fields = new ArrayList<>();
        fields.add(item(new TextField(), "unit", null));
        QtyField withUnit = item(new QtyField(), "qty1", null);
        // qty1 is linked to the text field unit, while qty2 is left without a unit, so only qty2
        // is reported.
        withUnit.setUnitFieldId("unit");
        fields.add(withUnit);
        fields.add(item(new QtyField(), "qty2", null));
        entity.setItems(fields);

        // Passing null for the last two arguments means there is no old version to look parents up
        // in.
        List<CheckItem> items = new MetadataMergeCheck(form, entity, null, null).checkMetadata();
        CheckItem relation = find(items, "父子关系完整性检查，如单据体被删除，单据体字段还存在");
        assertFalse(relation.isStatus());
        // Each failing element adds one line, ended by a carriage return and line feed.
        assertEquals("控件lost(lost)的父级节点(gone)不存在，请检查\r\n", relation.getDetail());
        // A filter is used instead of find so the test also proves the unit check appears exactly
        // once.
        List<CheckItem> qty = items.stream().filter(i -> i.getDescription().equals("数量字段需要关联计量单位")).toList();
        assertEquals(1, qty.size());
        assertFalse(qty.get(0).isStatus());
        assertEquals("“qty2”需要关联“计量单位”\r\n", qty.get(0).getDetail());

        FormMetadata old = new FormMetadata();
        List<ControlAp<?>> oldControls = new ArrayList<>();
        oldControls.add(item(new ControlAp<Object>(), "gone", null));
        old.setItems(oldControls);
        // gone exists in the old form, so lost's parent counts as found and the same check now
        // passes.
        assertTrue(find(new MetadataMergeCheck(form, entity, old, null).checkMetadata(),
                "父子关系完整性检查，如单据体被删除，单据体字段还存在").isStatus());
    }

    @Test
    void appCheckFindsMenusWhoseParentIsGone() {
        AppMetadata app = new AppMetadata();
        app.setId("app1");
        List<AppMenuElement> menus = new ArrayList<>();
        // m1 hangs under the app id app1 and m2 under m1; only m3's parent m9 is missing, so a
        // menu whose parent is the app itself counts as rooted.
        for (String[] m : new String[][] {{"m1", "app1"}, {"m2", "m1"}, {"m3", "m9"}}) {
            AppMenuElement menu = new AppMenuElement();
            menu.setId(m[0]);
            menu.setNumber(m[0]);
            menu.setName(new LocaleString("menu " + m[0]));
            menu.setParentId(m[1]);
            menus.add(menu);
        }
        app.setAppMenus(menus);
        // An empty AppMetadata is the old version, and get(0) takes the parent check as the first
        // result.
        CheckItem item = new MetadataMergeCheck(app, new AppMetadata()).checkAppMetadata().get(0);
        assertFalse(item.isStatus());
        assertEquals("菜单menu m3(m3)的父级菜单不存在\r\n", item.getDetail());
    }
}
