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
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.dao.ScheduleModelBinder;
import standin.Store;

/**
 * The schedule service's deploy part on the store's schedules (rows of sch_schedule: id, number,
 * name, appnumber): an export writes each chosen one as NUMBER.schdata (its fields as a
 * DeployScheduleEntity's XML) into the folder, as the installers read it; a deploy saves them back.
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
                DeployScheduleEntity e = new DeployScheduleEntity();
                e.setId(r.getString("id"));
                e.setNumber(r.getString("number"));
                e.setName(r.getString("name"));
                e.setAppNumber(r.getString("appnumber"));
                e.setOverride(Boolean.TRUE.equals(isOverride));
                String xml = new kd.bos.dataentity.serialization.DcxmlSerializer(new ScheduleModelBinder()).serializeToString(e, null);
                Files.writeString(Path.of(exportPath, r.getString("number") + ".schdata"), xml, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        result.put("success", true);
        return result;
    }

    public Map<String, Object> deploy(List<AbstractDeployEntity> entities) {
        for (AbstractDeployEntity e : entities) save((DeployScheduleEntity) e);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    public void deployXml(Map<String, Object> params, String content) {
        save((DeployScheduleEntity) new kd.bos.dataentity.serialization.DcxmlSerializer(new ScheduleModelBinder()).deserializeFromString(content, null));
    }

    /** A schedule of the package: added when missing, its fields written over one installed only when it overrides. */
    private static void save(DeployScheduleEntity e) {
        DynamicObject row = null;
        for (DynamicObject r : Store.get().rows(SCHEDULE)) if (String.valueOf(e.getNumber()).equals(r.getString("number"))) row = r;
        if (row != null && !e.isOverride()) return;
        if (row == null) row = new DynamicObject(Store.get().rows(SCHEDULE).getDynamicObjectType(), e.getId());
        row.set("number", e.getNumber());
        row.set("name", e.getName());
        row.set("appnumber", e.getAppNumber());
        Store.get().save(SCHEDULE, row);
    }
}
