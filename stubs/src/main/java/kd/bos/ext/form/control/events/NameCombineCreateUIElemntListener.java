// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.ext.form.control.events;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.CreateUIElemntByEntityItemEvent;
import kd.bos.form.control.events.CreateUIElemntListener;

/** The host's listener for name-combination fields dropped into a designer; it adds nothing for other items. */
public class NameCombineCreateUIElemntListener implements CreateUIElemntListener {
    private final IFormView view;

    public NameCombineCreateUIElemntListener(IFormView view) { this.view = view; }

    @Override
    public void createUIElemntByEntityItem(CreateUIElemntByEntityItemEvent e) { }
}
