// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

public class BaseEntity extends BillEntity {
    private String numberProperty;
    private String nameProperty;

    /** The keys of the base data's number and name fields. */
    public String getNumberProperty() { return numberProperty; }
    public void setNumberProperty(String numberProperty) { this.numberProperty = numberProperty; }
    public String getNameProperty() { return nameProperty; }
    public void setNameProperty(String nameProperty) { this.nameProperty = nameProperty; }
    private String nameFieldId;
    private String numberFieldId;
    public String getNameFieldId() { return nameFieldId; }
    public void setNameFieldId(String nameFieldId) { this.nameFieldId = nameFieldId; }
    public String getNumberFieldId() { return numberFieldId; }
    public void setNumberFieldId(String numberFieldId) { this.numberFieldId = numberFieldId; }
}
