// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel;

/** The model events a form rule action runs on; each is one bit of a mask. */
public enum RaiseEventType {
    FieldChanged(1), Initialized(2), ItemAdded(4), ItemRemoved(8), ItemReset(16), Reset(32), SelectRowChanged(64);

    private final int value;

    RaiseEventType(int value) { this.value = value; }
    public int getValue() { return value; }
}
