// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * Builds a filter expression from the rows of a condition: "field compare-type value" per row (the compare type by
 * its name in the store's "bos_comparetype"), joined by " AND ". With input checked, a row lacking its field or
 * compare type, or a field the entity does not have, is refused.
 */
public class FilterBuilder {
    private final FilterBuilderParameter parameter;
    private final FilterObject filterObject = new FilterObject();
    private Object timeService;
    private Object userService;
    public FilterBuilder(FilterBuilderParameter parameter) { this.parameter = parameter; }
    public void setTimeService(Object timeService) { this.timeService = timeService; }
    public void setUserService(Object userService) { this.userService = userService; }
    public FilterObject getFilterObject() { return filterObject; }

    public void buildFilter(boolean ignoreError) {
        List<String> parts = new ArrayList<>();
        for (SimpleFilterRow row : parameter.condition.getFilterRow()) {
            boolean known = row.getFieldName() != null && parameter.entityType != null
                    && FilterField.create(parameter.entityType, row.getFieldName()) != null;
            if (row.getFieldName() == null || row.getCompareType() == null || !known) {
                if (parameter.checkInput && !ignoreError) throw new KDBizException("filter row not complete: " + row.getFieldName());
                continue;
            }
            List<String> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) values.add(String.valueOf(v.getValue()));
            parts.add(row.getFieldName() + " " + compareName(row.getCompareType()) + " " + String.join(",", values));
        }
        filterObject.setFilter(String.join(" AND ", parts));
    }

    private static String compareName(String id) {
        for (DynamicObject r : standin.Store.get().rows("bos_comparetype")) {
            if (id.equals(r.getString("id")) || id.equals(r.getString("number"))) return r.getString("name");
        }
        return id;
    }
}
