// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

/** A page of a tab container. */
public class TabPage extends Container {
    public void setText(LocaleString text) { record("text", text); }
}
