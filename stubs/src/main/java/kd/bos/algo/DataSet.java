// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    @Override
    void close();

    @Override
    default Iterator<Row> iterator() { return this; }
    JoinDataSet join(DataSet other, JoinType type);
    DataSet filter(String expression);
    DataSet orderBy(String[] fields);
    DataSet copy();
    boolean isEmpty();
    /** The rows without repeats. */
    DataSet distinct();
    /** The number of rows (of distinct values of the field when asked). */
    int count(String field, boolean distinct);
    default HashTable toHashTable(String keyField) { return new HashTable(this, keyField); }

    /** Joins the table's rows whose key equals this row's leftField; rows without match are dropped. */
    default HashJoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields) {
        DataSet left = this;
        return new HashJoinDataSet() {
            private String[] leftFields = new String[0];
            public HashJoinDataSet selectLeftFields(String[] fields) { leftFields = fields; return this; }
            public DataSet finish() {
                java.util.List<Row> rights = new java.util.ArrayList<>();
                for (Row r : table.getRows()) rights.add(r);
                java.util.List<kd.bos.dataentity.entity.DynamicObject> out = new java.util.ArrayList<>();
                for (Row l : left) {
                    for (Row r : rights) {
                        Object a = l.get(leftField), b = r.get(table.getKeyField());
                        if (a == null || b == null || !a.toString().equals(b.toString())) continue;
                        kd.bos.dataentity.entity.DynamicObject m = new kd.bos.dataentity.entity.DynamicObject();
                        for (String f : leftFields) m.set(f, l.get(f));
                        for (String f : rightFields) m.set(f, r.get(f));
                        out.add(m);
                    }
                }
                return new standin.StoreDataSet(out);
            }
        };
    }
    /** The rows meeting the expression, its named parameters put in as values ("1=1": all rows). */
    default DataSet where(String expression, java.util.Map<String, Object> params) {
        if (expression.replace(" ", "").equals("1=1")) return this;
        String e = expression;
        if (params != null) for (java.util.Map.Entry<String, Object> p : params.entrySet()) e = e.replaceAll("\\b" + p.getKey() + "\\b", "'" + p.getValue() + "'");
        return filter(e);
    }
}
