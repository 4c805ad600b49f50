// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    default void closedCallBack(ClosedCallBackEvent e) { }
}
