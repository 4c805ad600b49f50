// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service.metadata;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import standin.Store;

/** The log records are the store's "meta_log" rows; cleanLog keeps those of the last half year. */
public class MetadataLogServiceImpl implements MetadataLogService {
    @Override
    public void cleanLog() {
        Date limit = Date.from(LocalDateTime.now().minusMonths(6).atZone(ZoneId.systemDefault()).toInstant());
        Store.get().rows("meta_log").removeIf(r -> {
            Object t = r.get("operatetime");
            Date d = t instanceof Date ? (Date) t : t == null ? null : com.alibaba.fastjson.util.TypeUtils.castToDate(t);
            return d != null && d.before(limit);
        });
    }

}
