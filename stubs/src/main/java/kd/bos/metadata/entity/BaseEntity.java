// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

public class BaseEntity extends MainEntity {
    private String nameFieldId;
    private String numberFieldId;
    public String getNameFieldId() { return nameFieldId; }
    public void setNameFieldId(String nameFieldId) { this.nameFieldId = nameFieldId; }
    public String getNumberFieldId() { return numberFieldId; }
    public void setNumberFieldId(String numberFieldId) { this.numberFieldId = numberFieldId; }
}
