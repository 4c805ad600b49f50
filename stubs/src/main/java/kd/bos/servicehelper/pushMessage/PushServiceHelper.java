// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.pushMessage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

/** The message centre: a pushed message is kept as a row of the store's "push_message". */
public class PushServiceHelper {
    public static void push(PushMessage message) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("push_message"));
        row.set("range", message.getRange().name());
        row.set("target", message.getTarget());
        row.set("content", message.getContent());
        Store.get().save("push_message", row);
    }
}
