// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.dataentity;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** A schedule item of a deploy package. */
public abstract class AbstractDeployEntity {
    private String number;
    @SimplePropertyAttribute
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
}
