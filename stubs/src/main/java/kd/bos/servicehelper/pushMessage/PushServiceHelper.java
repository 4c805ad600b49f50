// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.pushMessage;

import kd.bos.dataentity.message.PushMessage;

/** Pushes messages to the client: the stand-in keeps them in the store (entity "bos_pushmessage"). */
public class PushServiceHelper {
    public static void push(PushMessage message) {
        kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_pushmessage"));
        row.set("range", message.getRange().toString());
        row.set("pageid", message.getPageId());
        row.set("content", message.getContent());
        standin.Store.get().save("bos_pushmessage", row);
    }
}
