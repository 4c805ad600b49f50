// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.fulltext.FTStatuEnum;
import kd.bos.fulltext.MonitorValue;
import kd.bos.orm.query.fulltext.FullTextIndex;

/**
 * Creates full-text indexes and syncs their data. The stand-in keeps each entity's index states in the store
 * (objects of kind "ft_monitor"): creating marks the fields ADDING, syncing marks them ADDED.
 */
public class FullTextIndexHelper {
    public static List<FullTextIndex> initOrCreateIndexes(List<FullTextIndex> indexes, List<String> successInfo,
            List<String> errorInfo, Map<String, String> errorInfoMap, Map<String, MainEntityType> entityTypes) {
        List<FullTextIndex> created = new ArrayList<>();
        for (FullTextIndex index : indexes) {
            mark(index, FTStatuEnum.ADDING);
            successInfo.add(index.getEntityName());
            created.add(index);
        }
        return created;
    }

    public static void syncData(List<FullTextIndex> indexes, kd.bos.service.ITimeService timeService, Map<String, MainEntityType> entityTypes) {
        for (FullTextIndex index : indexes) mark(index, FTStatuEnum.ADDED);
    }

    private static void mark(FullTextIndex index, FTStatuEnum status) {
        List<MonitorValue> values = new ArrayList<>();
        for (String field : index.getSelectFields().split(",")) {
            if (!field.trim().isEmpty()) values.add(new MonitorValue(field.trim(), status));
        }
        standin.Store.get().putObject("ft_monitor", index.getEntityName(), values);
    }
}
