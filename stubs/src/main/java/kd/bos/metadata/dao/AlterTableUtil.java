// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import standin.Database;

/** Reads a table's columns from the stand-in's database; null when the table does not exist. */
public class AlterTableUtil {
    public static DbMetadataTable getTableSchema(String routeKey, String tableName, boolean withIndex) {
        if (tableName == null) return null;
        try {
            Connection c = Database.connection();
            DbMetadataTable table = null;
            try (ResultSet rs = c.getMetaData().getColumns(null, null, tableName.toUpperCase(), "%")) {
                while (rs.next()) {
                    if (table == null) table = new DbMetadataTable(tableName);
                    table.getColumns().add(new DbMetadataColumn(rs.getString("COLUMN_NAME").toLowerCase()));
                }
            }
            return table;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
    public static DbMetadataTable getTableSchema(String routeKey, String tableName) { return getTableSchema(routeKey, tableName, false); }
}
