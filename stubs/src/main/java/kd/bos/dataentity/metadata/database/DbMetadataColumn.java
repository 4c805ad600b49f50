// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {
    private final String name;

    public DbMetadataColumn(String name) { this.name = name; }

    public String getName() { return name; }
}
