// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.validation;

public class DynamicValidation extends AbstractValidation {
    private String runClass;

    public String getRunClass() { return runClass; }
    public void setRunClass(String runClass) { this.runClass = runClass; }
}
