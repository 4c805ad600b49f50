// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private String id;
    private String name;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
