// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The workflow service: a deployed process model is kept in the store (entity "wf_model", content). */
public class WorkflowServiceHelper {
    public static void deployModel(String content) {
        DynamicObject model = new DynamicObject(new DynamicObjectType("wf_model"));
        model.set("content", content);
        standin.Store.get().save("wf_model", model);
    }
}
