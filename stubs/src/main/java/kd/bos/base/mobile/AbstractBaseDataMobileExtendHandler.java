// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.base.mobile;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/** An extension of a mobile base data list: names, order, the data sent to the client, the close. */
public abstract class AbstractBaseDataMobileExtendHandler {
    private FormShowParameter formShowParameter;

    public FormShowParameter getFormShowParameter() { return formShowParameter; }
    public void setFormShowParameter(FormShowParameter formShowParameter) { this.formShowParameter = formShowParameter; }
    public String getNameProperty() { return null; }
    public String getOrderBy() { return null; }
    public void beforeClosed(BeforeDoOperationEventArgs args) { }
    public void modifyHomeData(Map<String, Object> data) { }
    public void modifyPageData(Map<String, Object> data) { }
    public void modifySearchData(Map<String, Object> data) { }

    public void addFilter(java.util.List<kd.bos.orm.query.QFilter> filters) { }
    public void addSearchProperties(java.util.Set<String> properties) { }
}
