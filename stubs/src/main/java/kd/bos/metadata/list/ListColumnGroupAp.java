// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class ListColumnGroupAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
