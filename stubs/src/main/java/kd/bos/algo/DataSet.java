// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.algo;

import java.util.Iterator;

/** A set of rows read once, closed after use. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    void close();
    JoinDataSet join(DataSet other, JoinType type);
    DataSet filter(String expression);
    DataSet orderBy(String[] fields);
    DataSet copy();
    boolean isEmpty();
    HashTable toHashTable(String keyField);
    /** Joins the table's rows whose key equals this row's leftField (rows without match are dropped). */
    HashJoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields);

    @Override
    default Iterator<Row> iterator() { return this; }
}
