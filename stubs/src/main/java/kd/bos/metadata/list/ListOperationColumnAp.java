// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

/** An operation column of a list. */
public class ListOperationColumnAp extends ListColumnAp {
}
