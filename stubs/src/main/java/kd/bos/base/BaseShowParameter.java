// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

/** What a base data form is opened with. */
public class BaseShowParameter extends FormShowParameter {
    private Object pkId;
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
}
