// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;

/**
 * Calls a service of another cloud. The AI services (the GPT chat service, OCR) are servers that
 * cannot be had here: the stand-in records the call in the store (entity "bos_servicecall": app,
 * service, method, args) and answers with what the store's setting "service.APP.SERVICE.METHOD" holds
 * (null when none; a map when the data file gives it as a JSON object).
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        kd.bos.dataentity.entity.DynamicObject call = new kd.bos.dataentity.entity.DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_servicecall"));
        call.set("cloud", cloud);
        call.set("app", app);
        call.set("service", service);
        call.set("method", method);
        call.set("args", JSON.toJSONString(args));
        standin.Store.get().save("bos_servicecall", call);
        // a setting given as a JSON object answers with that map, one given as text with the text
        Object map = standin.Store.get().settingObject("service." + app + "." + service + "." + method);
        if (map != null) return map;
        return standin.Store.get().setting("service." + app + "." + service + "." + method, null);
    }

    /** A platform (BOS) service of an app: recorded and answered like {@link #invokeBizService}. */
    public static Object invokeBOSService(String app, String service, String method, Object... args) {
        return invokeBizService("bos", app, service, method, args);
    }
}
