// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.filter;

/** A compare type of filters (a row of the store's "bos_comparetype": id, name, groupid). */
public class CompareType {
    private String id;
    private String name;
    public CompareType() { }
    public CompareType(String id, String name) { this.id = id; this.name = name; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
