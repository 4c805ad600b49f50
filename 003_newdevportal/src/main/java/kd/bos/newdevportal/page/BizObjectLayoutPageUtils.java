/*
 * Reads form design metadata to find the forms that share an entity with a given form.
 * getExtFormIds lists the forms of one entity, and queryBizObjectLayout first looks up the form's
 * entity, then reuses that list and adds or removes the form itself.
 */
package kd.bos.newdevportal.page;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

/**
 * 业务对象的布局页面：同一实体（fentityid）上的各个表单
 */
public class BizObjectLayoutPageUtils {

    private static final String SQL_FORMS_OF_ENTITY = "select fid from t_meta_formdesign where fentityid = ? order by fid";
    private static final String SQL_ENTITY_OF_FORM = "select fentityid from t_meta_formdesign where fid = ?";

    private BizObjectLayoutPageUtils() {
    }

    /**
     * 实体上的全部表单（业务对象本身的表单和它的各个布局）
     */
    public static List<String> getExtFormIds(String entityId) {
        // Sorted by fid, so callers get a stable order; an entity with no forms yields an empty
        // list, never null.
        return DB.query(DBRoute.meta, SQL_FORMS_OF_ENTITY, new Object[]{new SqlParameter(":fentityid", Types.VARCHAR, entityId)}, rs -> {
            List<String> ids = new ArrayList<>(10);
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }

    /**
     * 表单所在业务对象的全部布局；includeSelf 为 false 时不含表单本身
     */
    public static List<String> queryBizObjectLayout(String formId, boolean includeSelf) {
        // An unknown form id gives null here, which leads to an empty list below.
        String entityId = DB.query(DBRoute.meta, SQL_ENTITY_OF_FORM, new Object[]{new SqlParameter(":fid", Types.VARCHAR, formId)},
                rs -> rs.next() ? rs.getString(1) : null);
        List<String> layoutIds = entityId == null ? new ArrayList<>(1) : getExtFormIds(entityId);
        if (!includeSelf) {
            // Example: forms [f1, f2, f3] with formId f2 and includeSelf false give [f1, f3]; with
            // includeSelf true and an unknown f9 the result is just [f9].
            layoutIds.remove(formId);
        } else if (!layoutIds.contains(formId)) {
            layoutIds.add(formId);
        }
        return layoutIds;
    }
}
