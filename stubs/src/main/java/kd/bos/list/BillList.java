// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import kd.bos.form.control.Control;

/** The list control of a list form. */
public class BillList extends Control {
    public void refresh() { record("refresh", ""); }
    /**
     * Shows the rows of the list's entity (the form definition's "ref") in the columns: each cell is
     * packed through the form's list plug-ins, and the shown text (a plug-in's format, else the value)
     * is recorded per row.
     */
    public void load(String[] columns) {
        standin.StandInView v = (standin.StandInView) view;
        String entity = v.def().refOf(key);
        int row = 0;
        for (kd.bos.dataentity.entity.DynamicObject data : standin.Store.get().rows(entity)) {
            java.util.List<String> cells = new java.util.ArrayList<>();
            for (String column : columns) {
                kd.bos.entity.datamodel.events.PackageDataEvent e =
                        new kd.bos.entity.datamodel.events.PackageDataEvent(new kd.bos.entity.list.column.ColumnDesc(column), data);
                for (kd.bos.form.plugin.IFormPlugin p : v.plugins()) {
                    if (p instanceof kd.bos.list.plugin.AbstractListPlugin) ((kd.bos.list.plugin.AbstractListPlugin) p).packageData(e);
                }
                cells.add(column + "=" + (e.getFormatValue() != null ? e.getFormatValue() : data.get(column)));
            }
            record("row " + row++, String.join(", ", cells));
        }
    }
}
