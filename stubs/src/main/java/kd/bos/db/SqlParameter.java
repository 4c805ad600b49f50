// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) { super(name, dbType, value); }
    public SqlParameter(int dbType, Object value) { super(dbType, value); }
}
