// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.algo;

/** A hash join being built: the left fields kept, then finish(). */
public interface HashJoinDataSet {
    HashJoinDataSet selectLeftFields(String[] fields);
    DataSet finish();
}
