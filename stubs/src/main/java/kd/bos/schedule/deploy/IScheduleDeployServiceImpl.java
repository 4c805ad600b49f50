// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.deploy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.schedule.dataentity.AbstractDeployEntity;
import standin.Store;

/**
 * The schedule service's deploy part on the store's schedules (rows of sch_schedule: id, number,
 * name, appnumber): an export writes each chosen one as NUMBER.schedule (its XML) into the folder.
 */
public class IScheduleDeployServiceImpl implements IScheduleDeployService {
    private static final String SCHEDULE = "sch_schedule";

    public DynamicObjectCollection querySchedules(String appNumber) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.get().rows(SCHEDULE).getDynamicObjectType(), null);
        for (DynamicObject r : Store.get().rows(SCHEDULE)) if (String.valueOf(appNumber).equals(r.getString("appnumber"))) rows.add(r);
        return rows;
    }

    public Map<String, Object> expScheduleDeployDatas(List<String> ids, String exportPath, Boolean isOverride) {
        Map<String, Object> result = new HashMap<>();
        try {
            Files.createDirectories(Path.of(exportPath));
            for (String id : ids) {
                DynamicObject r = Store.get().find(SCHEDULE, id);
                if (r == null) continue;
                String xml = "<DeployScheduleEntity><Number>" + r.getString("number") + "</Number><Override>" + Boolean.TRUE.equals(isOverride) + "</Override></DeployScheduleEntity>";
                Files.writeString(Path.of(exportPath, r.getString("number") + ".schedule"), xml, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        result.put("success", true);
        return result;
    }

    public Map<String, Object> deploy(List<AbstractDeployEntity> entities) {
        for (AbstractDeployEntity e : entities) saveByNumber(e.getNumber());
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    public void deployXml(Map<String, Object> params, String content) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<Number>([^<]+)</Number>").matcher(content == null ? "" : content);
        if (m.find()) saveByNumber(m.group(1));
    }

    private static void saveByNumber(String number) {
        for (DynamicObject r : Store.get().rows(SCHEDULE)) if (String.valueOf(number).equals(r.getString("number"))) return;
        DynamicObject row = new DynamicObject(Store.get().rows(SCHEDULE).getDynamicObjectType());
        row.set("number", number);
        Store.get().save(SCHEDULE, row);
    }
}
