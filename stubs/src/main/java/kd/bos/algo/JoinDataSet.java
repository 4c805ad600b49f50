// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.algo;

/** A join being built: the key fields, the fields kept from each side, then finish(). */
public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);
    JoinDataSet select(String[] leftFields, String[] rightFields);
    DataSet finish();
}
