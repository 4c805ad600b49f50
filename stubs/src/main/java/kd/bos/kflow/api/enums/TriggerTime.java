// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.kflow.api.enums;

/** When a rule runs; each is one bit of a mask. */
public enum TriggerTime {
    NormalEvent(1), FieldChanged(2), Load(4), Create(8);

    private final int value;

    TriggerTime(int value) { this.value = value; }
    public int getValue() { return value; }
}
