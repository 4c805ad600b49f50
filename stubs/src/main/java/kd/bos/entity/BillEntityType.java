// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** The runtime type of a bill: its bill number field. */
public class BillEntityType extends MainEntityType {
    private String billNo;

    public BillEntityType(String name, String billNo) {
        super(name);
        this.billNo = billNo;
    }

    public String getBillNo() { return billNo; }
    public BillEntityType() { }
    public BillEntityType(String name) { super(name); }
}
