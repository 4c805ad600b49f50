// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.algo;

/** A data set's rows by a key field, to hash-join other data sets on. */
public class HashTable {
    private final DataSet rows;
    private final String keyField;
    public HashTable(DataSet rows, String keyField) { this.rows = rows; this.keyField = keyField; }
    public DataSet getRows() { return rows; }
    public String getKeyField() { return keyField; }
}
