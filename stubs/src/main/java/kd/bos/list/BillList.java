// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeBindDataListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.events.PackageDataListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import standin.StandInView;

/**
 * The list control of a list form: it loads a page of rows from its data provider (the entity is the
 * control's "entity" in the form definition), lets the listeners format each cell, and records the rows.
 */
public class BillList extends Control {
    private ListDataProvider provider;
    private final List<QFilter> filters = new ArrayList<>();
    private final ListEntryState entryState = new ListEntryState();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<ListHyperLinkClickListener> listHyperLinkListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private Object focusRowPkId;

    /** Loads the rows again and records them; the list form's own rows (those a user picks) with them. */
    public void refresh() {
        record("refresh", "");
        load();
        if (view instanceof kd.bos.mvc.list.ListView && view.getControl(getKey()) == this) ((kd.bos.mvc.list.ListView) view).reload();
    }

    public ListDataProvider getListDataProvider() { return provider; }
    public void setListDataProvider(ListDataProvider provider) { this.provider = provider; }
    public void setFilters(List<QFilter> filters) { this.filters.clear(); this.filters.addAll(filters); }
    public List<QFilter> getFilters() { return filters; }
    public int getPageRow() { return entryState.getPageRows(); }
    public ListEntryState getEntryState() { return entryState; }
    public Object getFocusRowPkId() { return focusRowPkId; }
    public DynamicObjectCollection getRows() { return rows; }

    public void addPackageDataListener(java.util.function.Consumer<PackageDataEvent> l) {
        packageDataListeners.add(l instanceof PackageDataListener ? (PackageDataListener) l : l::accept);
    }
    public void addBeforeBindDataListener(BeforeBindDataListener l) { beforeBindDataListeners.add(l); }
    public void addListHyperLinkClickListener(ListHyperLinkClickListener l) { listHyperLinkListeners.add(l); }
    public void addHyperClickListener(HyperLinkClickListener l) { hyperListeners.add(l); }

    /** The entity of the list: the control's "entity" in the form definition. */
    public String getEntityName() {
        return view instanceof StandInView ? ((StandInView) view).def().controls.get(key).getString("entity") : null;
    }

    private void load() {
        for (BeforeBindDataListener l : new ArrayList<>(beforeBindDataListeners)) l.beforeBindData(new EventObject(this));
        if (provider == null) provider = new ListDataProvider();
        provider.setEntityType(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(getEntityName()));
        provider.getQFilters().clear();
        provider.getQFilters().addAll(filters);
        provider.getQueryBuilder().setEntityName(getEntityName());
        provider.getQueryBuilder().setFilters(filters.toArray(new QFilter[0]));
        provider.getQueryBuilder().setStart(0);
        provider.getQueryBuilder().setLimit(getPageRow());
        rows = provider.getData(0, getPageRow());
        if (view instanceof kd.bos.mvc.list.ListView) ((kd.bos.mvc.list.ListView) view).show(rows);
        record("rows", rows.size() + " of " + provider.getRealCount());
        int i = 0;
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder();
            List<String> columns = new ArrayList<>();
            for (DynamicProperty p : row.getDataEntityType().getProperties()) columns.add(p.getName());
            if (columns.isEmpty()) columns.addAll(row.getValues().keySet());
            for (String column : columns) {
                PackageDataEvent e = new PackageDataEvent(new DynamicTextColumnDesc(column), row);
                e.setFormatValue(row.get(column));
                for (PackageDataListener l : new ArrayList<>(packageDataListeners)) l.packageData(e);
                if (line.length() > 0) line.append(", ");
                line.append(column).append('=').append(e.getFormatValue());
            }
            record("row " + i++, line.toString());
        }
    }

    /**
     * A user's click on the hyperlink of a row: the list plug-ins hear billListHyperLinkClick (and may
     * cancel), the listeners hear the link click.
     */
    public void hyperLinkClick(String field, int row) {
        focusRowPkId = row >= 0 && row < rows.size() ? rows.get(row).getPkValue() : null;
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, field, row);
        for (IFormPlugin p : ((StandInView) view).plugins()) {
            if (p instanceof AbstractListPlugin) ((AbstractListPlugin) p).billListHyperLinkClick(args);
        }
        for (ListHyperLinkClickListener l : new ArrayList<>(listHyperLinkListeners)) l.hyperLinkClick(new ListHyperLinkClickEvent(this, field, row));
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) l.hyperLinkClick(new HyperLinkClickEvent(this, field, row));
    }

    /** The page state of the list on the client. */
    public static class ListEntryState {
        private int pageRows = 20;
        private int currentPageIndex;
        public void setCurrentPageIndex(int currentPageIndex) { this.currentPageIndex = currentPageIndex; }

        public int getPageRows() { return pageRows; }
        public void setPageRows(int pageRows) { this.pageRows = pageRows; }
    }
    /**
     * Shows the rows of the list's entity (the form definition's "ref") in the columns: each cell is
     * packed through the form's list plug-ins, and the shown text (a plug-in's format, else the value)
     * is recorded per row.
     */
    public void load(String[] columns) {
        standin.StandInView v = (standin.StandInView) view;
        // the request loads the list's page through its data provider, then packages its cells
        if (v instanceof kd.bos.mvc.list.ListView) ((kd.bos.mvc.list.ListView) v).reload();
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

    public void addPackageDataListener(PackageDataListener l) { packageDataListeners.add(l); }
    /** A formatter of each cell given as a plain function (a Consumer of the events). */
    @SuppressWarnings("unchecked")
    public void addPackageDataListener(Object consumer) {
        packageDataListeners.add(((java.util.function.Consumer<PackageDataEvent>) consumer)::accept);
    }
    /** A formatter of each cell, as a plain function. */
    private final kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
    /** A formatter of each cell, as a plain function. */
    /** The rows selected in the list view that holds this control. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return view instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) view).getSelectedRows() : new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }
    /** A formatter of each cell, as a plain function. */
    private final List<kd.bos.list.events.ListRowClickListener> listRowClickListeners = new ArrayList<>();
    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener l) { listRowClickListeners.add(l); }
}
