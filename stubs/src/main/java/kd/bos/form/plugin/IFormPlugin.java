// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

/** A form plug-in: the host calls its lifecycle in this order, then the events a user's action fires. */
public interface IFormPlugin extends ICloseCallBack, IConfirmCallBack, IDataModelChangeListener, kd.bos.form.control.events.ClickListener {
    void setView(IFormView view);
    default void initialize() { }
    default void registerListener(EventObject e) { }
    default void preOpenForm(PreOpenFormEventArgs e) { }
    default void createNewData(BizDataEventArgs e) { }
    default void afterCreateNewData(EventObject e) { }
    default void beforeBindData(EventObject e) { }
    default void afterBindData(EventObject e) { }
    default void beforeClosed(BeforeClosedEvent e) { }
    default void clientCallBack(kd.bos.form.events.ClientCallBackEvent e) { }


    default void beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs e) { }
    default void afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs e) { }
    default void customEvent(kd.bos.form.events.CustomEventArgs e) { }
    default void afterLoadData(EventObject e) { }
    /** A field's value the user typed, before the model takes it (a plug-in may change or cancel it). */
    default void beforeFieldPostBack(kd.bos.form.events.BeforeFieldPostBackEvent e) { }
    /** A new bill made as a copy of a stored one has its data (in place of afterCreateNewData). */
    default void afterCopyData(EventObject e) { }
    /** The page is released (closed and gone): the plug-in drops what it cached for it. */
    default void pageRelease(EventObject e) { }
}
