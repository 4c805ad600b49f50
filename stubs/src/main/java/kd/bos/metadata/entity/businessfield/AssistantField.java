// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

public class AssistantField extends BasedataField {
    private String asstTypeId;
    public String getAsstTypeId() { return asstTypeId; }
    public void setAsstTypeId(String asstTypeId) { this.asstTypeId = asstTypeId; }
}
