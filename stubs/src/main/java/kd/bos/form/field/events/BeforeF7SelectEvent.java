// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/** Before a base data field's selection list opens: its show parameter and extra filters. */
public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property) { super(source); this.property = property; }
    public IDataEntityProperty getProperty() { return property; }
    public FormShowParameter getFormShowParameter() { return formShowParameter; }
    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }
    public List<QFilter> getCustomQFilters() { return customQFilters; }

    private boolean cancel;
    public BeforeF7SelectEvent(Object source) { this(source, null); }
    public void setCustomQFilters(List<QFilter> filters) { this.customQFilters.clear(); this.customQFilters.addAll(filters); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
