// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

/** A field's property: whether the system keeps it, and the group of compare types its filters use. */
public interface IFieldHandle {
    default boolean isSysField() { return false; }
    /** The compare type group: "0" text, "1" number, "2" date, "3" base data. */
    String getCompareGroupID();
    /** The compare type a filter on the field starts with. */
    default String getDefaultCompareTypeId() { return "67"; }
}
