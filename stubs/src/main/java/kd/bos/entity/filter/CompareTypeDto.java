// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.filter;

/** A compare type offered for a filter column; a field compare takes another field as its value. */
public class CompareTypeDto {
    private final String id;
    private final String name;
    private final boolean fieldCompare;
    public CompareTypeDto(String id, String name, boolean fieldCompare) { this.id = id; this.name = name; this.fieldCompare = fieldCompare; }
    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isFieldCompare() { return fieldCompare; }
}
