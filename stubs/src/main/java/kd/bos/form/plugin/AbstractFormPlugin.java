// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/** The base of form plug-ins: it holds its view, model and page cache. */
public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) { this.view = view; }
    public IFormView getView() { return view; }
    public IDataModel getModel() { return view.getModel(); }
    public IPageCache getPageCache() { return view.getPageCache(); }

    public <T extends Control> T getControl(String key) { return view.getControl(key); }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            if (c != null) c.addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            if (c instanceof Toolbar) ((Toolbar) c).addItemClickListener(this);
        }
    }

    /** The host asks for the form's entity type; a plug-in may give a new one (none by default). */
    public void getEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e) {
    }
    /** The host asks for the control of a key the form does not declare; a plug-in may give one. */
    public void onGetControl(kd.bos.form.events.OnGetControlArgs e) {
    }
    /** The host asks for the metadata of the controls the plug-in adds at run time (none by default). */
    public void loadCustomControlMetas(kd.bos.form.events.LoadCustomControlMetasArgs e) {
    }
}
