// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

public enum MetaType {
    Form("form"), App("app");
    private final String value;
    MetaType(String value) { this.value = value; }
    public String getValue() { return value; }
}
