// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

public enum MetaLogType {
    Save("0"), Deploy("1");
    private final String value;
    MetaLogType(String value) { this.value = value; }
    public String getValue() { return value; }
}
