// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.dataentity.dao;

import java.util.List;

/** Binds the schedule deploy file's elements to the schedule entity. */
public class ScheduleModelBinder extends kd.bos.dataentity.serialization.ListDcxmlBinder {
    public ScheduleModelBinder() { super(false, List.of(new standin.ClassType(kd.bos.schedule.dataentity.DeployScheduleEntity.class))); }
}
