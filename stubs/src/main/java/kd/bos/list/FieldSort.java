// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list;

/** A list's default sort on one field: the field and its direction. */
public class FieldSort {
}
