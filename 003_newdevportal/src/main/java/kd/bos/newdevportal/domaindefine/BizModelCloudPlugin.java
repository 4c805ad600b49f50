/*
 * Edits a list of cloud references held in entry rows. The save button is checked first: blank
 * rows are cleared, at least one row must remain, and then ismodel is set to true before the save
 * goes on. The refcloud lookup is filtered to clouds not already picked in any row and whose
 * ismodel is false.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/**
 * 引用云定义
 *
 */
public class BizModelCloudPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering btnsave is what makes beforeClick fire for it.
        this.addClickListeners("btnsave");

        final BasedataEdit refCloud = (BasedataEdit)this.getView().getControl("refcloud");
        refCloud.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {

        super.beforeClick(evt);
        // If an earlier listener cancelled the click, it is left cancelled and nothing is checked.
        if (evt.isCancel())
            return;

        final Control c = (Control)evt.getSource();
        if ("btnsave".equalsIgnoreCase(c.getKey())) {
            //保存检查
            getModel().clearNoDataRow();

            // The count is taken after blank rows are cleared. A grid holding only empty rows
            // therefore counts as zero, and the save is cancelled.
            if(this.getModel().getEntryRowCount("entryentity") == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请录入引用关系。", "BizModelCloudPlugin_0", "bos-devportal-new-plugin"));
                evt.setCancel(true);
                return;
            }

            // This is set only after the row check passes, so a cancelled save leaves the flag
            // unchanged.
            this.getModel().setValue("ismodel", true);

        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        List<QFilter> listFilter = new ArrayList<>(16);
        // Every row is scanned, including the one being edited. Re-opening the lookup on a filled
        // row therefore hides that row's own cloud too.
        final int rowCount = this.getModel().getEntryRowCount("entryentity");
        List<String> existsNumbers = new ArrayList<>(16);
        for (int i=0; i<rowCount; i++){
            final DynamicObject refcloud = (DynamicObject)this.getModel().getValue("refcloud", i);
            if(refcloud == null)
                continue;

            // Picked clouds are compared by their id, read as a string.
            existsNumbers.add(refcloud.getString("id"));
        }

        listFilter.add(new QFilter("id", "not in", existsNumbers));
        // Clouds whose ismodel is true are left out of the lookup.
        listFilter.add(new QFilter("ismodel", "=", false));

        evt.setCustomQFilters(listFilter);
    }

}
