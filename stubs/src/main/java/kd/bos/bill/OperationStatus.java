// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2);

    private final int value;
    OperationStatus(int value) { this.value = value; }
    public int getValue() { return value; }

    public static OperationStatus forValue(int value) {
        for (OperationStatus s : values()) if (s.value == value) return s;
        throw new IllegalArgumentException("operation status " + value);
    }}
