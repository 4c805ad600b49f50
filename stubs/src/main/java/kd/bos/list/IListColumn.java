// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

/** A column of a list. */
public interface IListColumn {
    String getListFieldKey();
}
