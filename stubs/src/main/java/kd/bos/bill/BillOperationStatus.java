// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.bill;

public enum BillOperationStatus { ADDNEW, EDIT, VIEW, AUDIT, SUBMIT;
    /** The status as a number (its place in this list). */
    public int getValue() { return ordinal(); }
}
