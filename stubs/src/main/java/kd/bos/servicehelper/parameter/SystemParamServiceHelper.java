// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.parameter;

import standin.Store;

/** System and bill parameters: the store setting "billparam.&lt;entity&gt;.&lt;name&gt;". */
public class SystemParamServiceHelper {
    public static Object getBillParameter(String entity, String name) { return Store.get().setting("billparam." + entity + "." + name, null); }
}
