// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

/** An index of a table and its columns in order. */
public class IndexInfo {
    private final String indexName;
    private final boolean unique;
    private final List<IndexFieldInfo> indexFieldInfo = new ArrayList<>();

    public IndexInfo(String indexName, boolean unique) {
        this.indexName = indexName;
        this.unique = unique;
    }

    public String getIndexName() { return indexName; }
    public boolean isUnique() { return unique; }
    public List<IndexFieldInfo> getIndexFieldInfo() { return indexFieldInfo; }

    public static class IndexFieldInfo {
        private final String fieldName;

        public IndexFieldInfo(String fieldName) { this.fieldName = fieldName; }

        public String getFieldName() { return fieldName; }
    }
}
