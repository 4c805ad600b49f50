// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.baserecordset.exportandimport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetadataDao;

/** Reads a base data's rows from the database for its export (one map per row: column to value). */
public class BaseDataSetDao {
    /** The app of the form with the number (its bos_formmeta row). */
    public static String getBizAppIdByFormId(String number) {
        DynamicObject r = MetadataDao.rowByNumber(number);
        return r == null ? null : r.getString("bizappid");
    }

    public static List<Object> getAllItems(DBRoute route, String tableName, List<String> fields) {
        return items(route, "select " + String.join(",", fields) + " from " + tableName, null, fields);
    }

    public static List<Object> getItemsByIds(DBRoute route, String tableName, List<String> fields, List<String> ids, String pkField) {
        String marks = String.join(",", java.util.Collections.nCopies(ids.size(), "?"));
        return items(route, "select " + String.join(",", fields) + " from " + tableName + " where " + pkField + " in (" + marks + ")", ids.toArray(), fields);
    }

    private static List<Object> items(DBRoute route, String sql, Object[] params, List<String> fields) {
        return DB.query(route, sql, params, rs -> {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < fields.size(); i++) row.put(fields.get(i), rs.getObject(i + 1));
                list.add(row);
            }
            return list;
        });
    }
}
