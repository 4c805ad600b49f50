// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.subsystem.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** A user's source-control login per subsystem (store entity "bos_smgconfig": subsystem, user, username, pwd). */
public class SMGConfigReader {
    public Map<String, Object> getSMGConfig(String subsystem, String userOpenId) {
        for (DynamicObject c : Store.get().rows("bos_smgconfig")) {
            if (subsystem != null && subsystem.equals(c.getString("subsystem")) && String.valueOf(userOpenId).equals(c.getString("user"))) {
                Map<String, Object> map = new HashMap<>(2);
                map.put("username", c.getString("username"));
                map.put("pwd", c.getString("pwd"));
                return map;
            }
        }
        return null;
    }
}
