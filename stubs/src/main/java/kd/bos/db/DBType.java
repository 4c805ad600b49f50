// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db;

public enum DBType {
    MySQL, Oracle, PostgreSQL, SQLServer, DM, GS, GS100, Yukon, KingBase
}
