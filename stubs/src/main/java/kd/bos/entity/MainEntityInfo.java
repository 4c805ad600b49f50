// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** A main entity: its id (number) and the keys of its number and name fields. */
public class MainEntityInfo {
    private final String id;
    private final String numberFieldKey;
    private final String nameFieldKey;

    public MainEntityInfo(String id, String numberFieldKey, String nameFieldKey) {
        this.id = id;
        this.numberFieldKey = numberFieldKey;
        this.nameFieldKey = nameFieldKey;
    }

    public String getId() { return id; }
    public String getNumberFieldKey() { return numberFieldKey; }
    public String getNameFieldKey() { return nameFieldKey; }
}
