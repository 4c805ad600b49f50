// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import java.util.EventObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

/** Heard before a reference field's picker opens: the filters it will apply. */
public class BeforeF7SelectEvent extends java.util.EventObject {
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;
    public BeforeF7SelectEvent(Object source) { super(source); }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void setCustomQFilters(List<QFilter> filters) { this.customQFilters = filters; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter = new FormShowParameter();

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property) { super(source); this.property = property; }
    public IDataEntityProperty getProperty() { return property; }
    public FormShowParameter getFormShowParameter() { return formShowParameter; }
    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }
}
