// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;
import standin.Store;

/**
 * The host's data mutex: a lock on (entity, data id, operation) held by a page, kept as a row of the store's
 * bos_mutexlock. A page that asks for a lock another page holds is refused.
 */
public class MutexHelper {
    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder errorMsg) {
        String id = info.getEntityKey() + "#" + info.getDataObjId() + "#" + info.getOperationKey();
        DynamicObject lock = Store.get().find("bos_mutexlock", id);
        if (lock != null && !view.getPageId().equals(lock.getString("pageid"))) {
            DynamicObject user = Store.get().user(lock.getLong("userid"));
            errorMsg.append(String.format("数据已被用户【%s】锁定，暂不能修改。", user == null ? lock.getString("userid") : user.getString("name")));
            return false;
        }
        if (lock == null) {
            lock = new DynamicObject();
            lock.set("id", id);
            lock.set("pageid", view.getPageId());
            lock.set("userid", Store.get().currentUserId());
            lock.set("groupid", info.getGroupId());
            Store.get().save("bos_mutexlock", lock);
        }
        return true;
    }
}
