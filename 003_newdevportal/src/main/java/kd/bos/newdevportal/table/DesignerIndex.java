/*
 * Holds one table index: its code, kind, owning table name, definition text and the ordered list
 * of indexed columns.
 */
package kd.bos.newdevportal.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 数据表的一个索引
 */
class DesignerIndex {
    private String code;
    private String name;
    private String tablename;
    private String indexdef;
    private IndexType indexType;
    private LocaleString comment;
    /**
     * Starts empty, not null; setRefCols swaps in the caller's list without copying it.
     */
    private List<String> refCols = new ArrayList<>();

    static DesignerIndex copy(DesignerIndex src) {
        DesignerIndex idx = new DesignerIndex();
        idx.code = src.code;
        idx.name = src.name;
        idx.tablename = src.tablename;
        idx.indexdef = src.indexdef;
        idx.indexType = src.indexType;
        idx.comment = src.comment;
        // Only refCols gets a new list; the LocaleString comment and the strings are shared with
        // the source.
        idx.refCols = new ArrayList<>(src.refCols);
        return idx;
    }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTablename() { return tablename; }
    public void setTablename(String tablename) { this.tablename = tablename; }
    public String getIndexdef() { return indexdef; }
    public void setIndexdef(String indexdef) { this.indexdef = indexdef; }
    public IndexType getIndexType() { return indexType; }
    public void setIndexType(IndexType indexType) { this.indexType = indexType; }
    public LocaleString getComment() { return comment; }
    public void setComment(LocaleString comment) { this.comment = comment; }
    public List<String> getRefCols() { return refCols; }
    public void setRefCols(List<String> refCols) { this.refCols = refCols; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DesignerIndex)) {
            return false;
        }
        DesignerIndex i = (DesignerIndex) o;
        // Name, table name, definition and comment are ignored, so indexes with the same code,
        // kind and column order are equal even when their definition text differs; [c1, c2] and
        // [c2, c1] are unequal.
        return Objects.equals(code, i.code) && indexType == i.indexType && Objects.equals(refCols, i.refCols);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals checks.
        return Objects.hash(code, indexType, refCols);
    }
}
