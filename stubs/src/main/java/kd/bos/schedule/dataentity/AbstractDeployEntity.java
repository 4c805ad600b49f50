// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.schedule.dataentity;

/** A schedule item of a deploy package. */
public abstract class AbstractDeployEntity {
    private String number;
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
}
