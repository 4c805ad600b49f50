// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

/** A list column of text built at runtime. */
public class DynamicTextListColumnAp extends ListColumnAp {
}
