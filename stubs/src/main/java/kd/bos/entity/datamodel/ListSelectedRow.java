// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.datamodel;

/** A row selected in a list: its primary key, number and bill number. */
public class ListSelectedRow {
    private Object primaryKeyValue;
    private String number;
    private String billNo;
    private String name;
    public ListSelectedRow() { }
    public ListSelectedRow(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public void setPrimaryKeyValue(Object pk) { this.primaryKeyValue = pk; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @Override public String toString() { return "row " + primaryKeyValue + " " + number; }
    private int rowKey;
    /** The row's index in the list. */
    public int getRowKey() { return rowKey; }
    public void setRowKey(int rowKey) { this.rowKey = rowKey; }
    private Object entryPrimaryKeyValue;
    /** The primary key of the entry row the list row shows (a list of an entry's rows). */
    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) { this.entryPrimaryKeyValue = entryPrimaryKeyValue; }
}
