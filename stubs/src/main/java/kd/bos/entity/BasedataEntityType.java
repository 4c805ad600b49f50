// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** The runtime type of base data: its number and name fields. */
public class BasedataEntityType extends MainEntityType {
    private String numberProperty;
    private String nameProperty;

    public BasedataEntityType(String name, String numberProperty, String nameProperty) {
        super(name);
        this.numberProperty = numberProperty;
        this.nameProperty = nameProperty;
    }

    public String getNumberProperty() { return numberProperty; }
    public String getNameProperty() { return nameProperty; }
    public BasedataEntityType() { this(null, "number", "name"); }
    public BasedataEntityType(String name) { this(name, "number", "name"); }
    private int masteridType;
    /** How the base data's master id is set (2: by the business, e.g. a shared master). */
    public int getMasteridType() { return masteridType; }
    public void setMasteridType(int masteridType) { this.masteridType = masteridType; }
}
