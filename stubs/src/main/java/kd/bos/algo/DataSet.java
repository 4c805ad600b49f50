// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    @Override
    void close();

    @Override
    default Iterator<Row> iterator() { return this; }
    JoinDataSet join(DataSet other, JoinType type);
    DataSet filter(String expression);
    DataSet orderBy(String[] fields);
    DataSet copy();
    boolean isEmpty();
}
