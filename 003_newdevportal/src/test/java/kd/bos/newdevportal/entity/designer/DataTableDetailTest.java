/*
 * Loads ../data/tables.json, opens the table detail page for t_sal_order through the Host and
 * reads its model: the caption, the first using entity, the column grid, and the export's file
 * from the transcript; a second Host then opens a table no entity uses.
 */
package kd.bos.newdevportal.entity.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandInView;
import standin.Store;

/** The data table detail: the entities that use a table, its columns from their design, the export. */
class DataTableDetailTest {

    @Test
    void showsTheTableColumnsFromTheDesignAndExportsThemToExcel() throws Exception {
        Store.load(Path.of("../data/tables.json"));
        Host host = new Host();
        StandInView view = host.open("devn_tablesheetdetail?tablename=t_sal_order");
        assertEquals("数据表名：t_sal_order", view.getModel().getValue("caption"));
        assertEquals("e1", view.getModel().getValue("entityid", 0));
        // Three column rows come back for t_sal_order; row 1 is fbillno and is marked must-input.
        assertEquals(3, view.getModel().getEntryRowCount("tabledic"));
        assertEquals("fbillno", view.getModel().getValue("fieldname", 1));
        assertEquals(true, view.getModel().getValue("ismustinput", 1));
        host.step("item:toolbar/export");
        // The export is only seen as an openUrl transcript line; the part from "file:" on is taken
        // as a file URI, and that file must be non-empty.
        String open = host.transcript().stream().filter(l -> l.contains("openUrl: ")).findFirst().orElseThrow();
        assertTrue(Files.size(Path.of(java.net.URI.create(open.substring(open.indexOf("file:"))))) > 0);

        // A fresh Host opens an unknown table: the referencing-entity grid simply has zero rows.
        view = new Host().open("devn_tablesheetdetail?tablename=t_unknown");
        assertEquals(0, view.getModel().getEntryRowCount("refentity"));
    }
}
