// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.dataentity;

/** A schedule of a deploy package. */
public class DeployScheduleEntity extends AbstractDeployEntity {
}
