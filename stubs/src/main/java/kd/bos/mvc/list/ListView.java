// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import standin.FormDef;
import standin.Host;
import standin.StandInView;
import standin.Store;

/**
 * A list form's view: after the form's data loading it asks its list plug-ins for a data provider (else
 * it reads the store's rows of the listed bill form), shows a page of rows, and keeps the rows a user
 * selected. Its definition says {"list": true, "billFormId": ..., "fields": [the list's fields]}.
 */
public class ListView extends StandInView implements IListView {
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListDataProvider provider;

    public ListView(Host host, FormShowParameter parameter, FormDef def, StandInView parent) {
        super(host, parameter, def, parent);
    }

    @Override public String getBillFormId() {
        FormShowParameter p = getFormShowParameter();
        // a list opened under its own definition (forms/<billFormId>.json) lists the entity that definition names
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                && !(((ListShowParameter) p).getBillFormId().equals(p.getFormId()) && def().json.getString("billFormId") != null)) return ((ListShowParameter) p).getBillFormId();
        return def().json.getString("billFormId");
    }

    @Override public void loadData() {
        super.loadData();
        reload();
    }

    /** The list view's refresh, as a plug-in asks it: its list control loads again, the rows shown with it. */
    public void refresh() {
        if (getControl("billlistap") instanceof kd.bos.list.BillList) ((kd.bos.list.BillList) getControl("billlistap")).refresh(); else reload();
    }

    /** Reads a page of rows through the data provider and shows them. */
    public void reload() {
        DynamicObjectType type = new DynamicObjectType(getBillFormId());
        if (def().json.getJSONArray("fields") != null) {
            // the plug-ins hear beforeCreateListColumns with the fields' columns, and may drop some
            List<kd.bos.list.IListColumn> columns = new ArrayList<>();
            for (Object f : def().json.getJSONArray("fields")) columns.add(new kd.bos.list.ListColumn(f.toString()));
            kd.bos.form.events.BeforeCreateListColumnsArgs cols = new kd.bos.form.events.BeforeCreateListColumnsArgs(this, columns);
            for (IFormPlugin p : plugins()) if (p instanceof AbstractListPlugin) ((AbstractListPlugin) p).beforeCreateListColumns(cols);
            for (kd.bos.list.IListColumn c : columns) type.registerSimpleProperty(new DynamicProperty(c.getListFieldKey(), Object.class));
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (IFormPlugin p : plugins()) if (p instanceof AbstractListPlugin) ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
        provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityType(type);
        FormShowParameter p = getFormShowParameter();
        if (p instanceof ListShowParameter) provider.getQFilters().addAll(((ListShowParameter) p).getListFilterParameter().getQFilters());
        if (def().json.getString("orderBy") != null) provider.setOrderByExpr(def().json.getString("orderBy"));
        kd.bos.form.events.SetFilterEvent filter = new kd.bos.form.events.SetFilterEvent(this);
        for (IFormPlugin pl : plugins()) if (pl instanceof AbstractListPlugin) ((AbstractListPlugin) pl).setFilter(filter);
        provider.getQFilters().addAll(filter.getCustomQFilters());
        // a tree list's rows are those of its focused node
        for (IFormPlugin pl : plugins()) if (pl instanceof kd.bos.list.plugin.AbstractTreeListPlugin) provider.getQFilters().addAll(((kd.bos.list.plugin.AbstractTreeListPlugin) pl).currentNodeFilters());
        if (filter.getOrderBy() != null) provider.setOrderByExpr(filter.getOrderBy());
        rows = provider.getData(0, 100);
        for (IFormPlugin pl : plugins()) if (pl instanceof AbstractListPlugin) ((AbstractListPlugin) pl).beforePackageData(new kd.bos.entity.datamodel.events.BeforePackageDataEvent(this, rows));
        record("rows " + rows.size() + " of " + provider.getBillDataCount());
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder sb = new StringBuilder();
            for (DynamicProperty prop : type.getProperties()) {
                // each cell is packed through the list plug-ins (packageData), which may format it
                kd.bos.entity.datamodel.events.PackageDataEvent cell = new kd.bos.entity.datamodel.events.PackageDataEvent(new kd.bos.entity.list.column.ColumnDesc(prop.getName()), rows.get(i));
                cell.setFormatValue(rows.get(i).get(prop.getName()));
                for (IFormPlugin pl : plugins()) if (pl instanceof AbstractListPlugin) ((AbstractListPlugin) pl).packageData(cell);
                sb.append(' ').append(prop.getName()).append('=').append(cell.getFormatValue());
            }
            record("row " + i + ":" + sb);
        }
    }

    public DynamicObjectCollection rows() { return rows; }
    /** The rows the list control shows now (it loaded them again, e.g. on a tree node): a selection picks from these. */
    public void show(DynamicObjectCollection rows) { this.rows = rows; }

    /** A user's selection of the rows with these indexes. */
    public void select(int... indexes) {
        selected.clear();
        for (int i : indexes) {
            DynamicObject r = rows.get(i);
            ListSelectedRow row = new ListSelectedRow(r.getPkValue());
            row.setNumber(r.getString("number"));
            row.setBillNo(r.getString("billno"));
            row.setName(r.getString("name"));
            // a list of an entry's rows (the definition's "entry"): the row's entry row
            String entry = def().json.getString("entry");
            if (entry != null && r.get(entry) instanceof DynamicObjectCollection && !r.getDynamicObjectCollection(entry).isEmpty()) {
                Object pk = r.getDynamicObjectCollection(entry).get(0).getPkValue();
                row.setEntryPrimaryKeyValue(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk); // the host's long keys
            }
            selected.add(row);
        }
        record("selected " + selected);
    }

    @Override public ListSelectedRowCollection getSelectedRows() { return selected; }
    public ListSelectedRow getCurrentSelectedRowInfo() { return selected.isEmpty() ? null : selected.get(selected.size() - 1); }

    /** A user's click on the hyperlink of a field in a row. */
    public void hyperLinkClick(String field, int rowIndex) {
        select(rowIndex);
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, field, rowIndex, getCurrentSelectedRowInfo());
        HyperLinkClickArgs args = new HyperLinkClickArgs(e);
        for (IFormPlugin p : new ArrayList<>(plugins())) if (p instanceof AbstractListPlugin) ((AbstractListPlugin) p).billListHyperLinkClick(args);
        if (!args.isCancel()) showBill(BillOperationStatus.VIEW, getCurrentSelectedRowInfo().getPrimaryKeyValue());
    }

    private void showBill(BillOperationStatus status, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setCopy("copy".equals(operating));
        p.setFormId(getBillFormId());
        p.setBillStatus(status);
        p.setPkId(pk);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        for (IFormPlugin plugin : new ArrayList<>(plugins())) if (plugin instanceof AbstractListPlugin) ((AbstractListPlugin) plugin).beforeShowBill(e);
        if (!e.isCancel()) showForm(p);
    }

    /**
     * A list's operations: new/view/modify show the bill form, delete removes the selected rows from
     * the store, refresh reads the rows again; the plug-ins hear beforeDoOperation first.
     */
    private String operating;
    @Override public void invokeOperation(String operateKey) {
        operating = operateKey;
        // a list's own operations; any other key is an operation that runs no service (its plug-ins do the work)
        boolean own = java.util.Arrays.asList("new", "copy", "view", "modify", "refresh", "returndata").contains(operateKey);
        kd.bos.form.operate.AbstractOperate op = "delete".equals(operateKey) ? new kd.bos.entity.operate.Delete() : own ? new kd.bos.form.operate.FormOperate(operateKey) : new kd.bos.entity.operate.Donothing(operateKey);
        op.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        before.setListSelectedData(selected);
        for (IFormPlugin p : new ArrayList<>(plugins())) p.beforeDoOperation(before);
        if (before.isCancel()) {
            record("operation " + operateKey + " cancelled");
            return;
        }
        switch (operateKey) {
            case "new": showBill(BillOperationStatus.ADDNEW, null); break;
            case "copy": // a new bill on the selected row's data
                if (getCurrentSelectedRowInfo() != null) showBill(BillOperationStatus.ADDNEW, getCurrentSelectedRowInfo().getPrimaryKeyValue());
                break;
            case "view": case "modify":
                if (getCurrentSelectedRowInfo() != null) showBill("view".equals(operateKey) ? BillOperationStatus.VIEW : BillOperationStatus.EDIT, getCurrentSelectedRowInfo().getPrimaryKeyValue());
                break;
            case "delete":
                selected.removeIf(r -> !standin.Validation.pass(this, FormDef.load(getBillFormId()), operateKey, Store.get().find(getBillFormId(), r.getPrimaryKeyValue())));
                for (ListSelectedRow r : selected) Store.get().delete(getBillFormId(), r.getPrimaryKeyValue());
                record("operation delete: " + getBillFormId() + " " + selected.size() + " rows");
                selected.clear();
                refresh();
                break;
            case "refresh": refresh(); break;
            case "returndata": {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                rows.addAll(selected);
                returnDataToParent(rows);
                close();
                break;
            }
            default: record("operation " + operateKey);
        }
        kd.bos.form.events.AfterDoOperationEventArgs after = new kd.bos.form.events.AfterDoOperationEventArgs(op, operateKey);
        for (IFormPlugin p : new ArrayList<>(plugins())) p.afterDoOperation(after);
    }

    @SuppressWarnings("unused")
    private static QFilter[] none() { return new QFilter[0]; }
    private boolean needRefreshTree = true;
    /** Whether a refresh of the list also rebuilds its tree. */
    /** Whether a refresh of the list builds its tree again. */
    public void setNeedRefreshTree(boolean needRefreshTree) { this.needRefreshTree = needRefreshTree; }
    public boolean isNeedRefreshTree() { return needRefreshTree; }
    /** Whether a refresh of the list builds its tree again. */
    public void setNeedRefreshTree(Boolean needRefreshTree) { this.needRefreshTree = Boolean.TRUE.equals(needRefreshTree); }
}
