// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.dataentity;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** A schedule of a deploy package: the schedule's own fields (of its sch_schedule row) and whether it overrides one installed. */
public class DeployScheduleEntity extends AbstractDeployEntity {
    private String id;
    private String name;
    private String appNumber;
    private boolean override;
    @SimplePropertyAttribute
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    @SimplePropertyAttribute
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @SimplePropertyAttribute
    public String getAppNumber() { return appNumber; }
    public void setAppNumber(String appNumber) { this.appNumber = appNumber; }
    @SimplePropertyAttribute
    public boolean isOverride() { return override; }
    public void setOverride(boolean override) { this.override = override; }
}
