/*
 * Holds one table constraint: its code, its kind and the columns it covers, with a name and
 * comment for display.
 */
package kd.bos.newdevportal.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 数据表的一个约束（主键等）
 */
class DesignerConstaint {
    private String code;
    private String name;
    private LocaleString comment;
    private ConstaintType constaintType;
    /**
     * Starts empty rather than null, so callers can append to getRefCols directly; setRefCols
     * replaces the list object itself.
     */
    private List<String> refCols = new ArrayList<>();

    static DesignerConstaint copy(DesignerConstaint src) {
        DesignerConstaint c = new DesignerConstaint();
        c.code = src.code;
        c.name = src.name;
        c.comment = src.comment;
        c.constaintType = src.constaintType;
        // The column list is copied, so editing the copy's columns does not reach the source;
        // name, comment and kind are shared references.
        c.refCols = new ArrayList<>(src.refCols);
        return c;
    }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public LocaleString getComment() { return comment; }
    public void setComment(LocaleString comment) { this.comment = comment; }
    public ConstaintType getConstaintType() { return constaintType; }
    public void setConstaintType(ConstaintType constaintType) { this.constaintType = constaintType; }
    public List<String> getRefCols() { return refCols; }
    public void setRefCols(List<String> refCols) { this.refCols = refCols; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DesignerConstaint)) {
            return false;
        }
        DesignerConstaint c = (DesignerConstaint) o;
        // Name and comment are ignored; refCols compare in order, so [a, b] and [b, a] are
        // different constraints.
        return Objects.equals(code, c.code) && constaintType == c.constaintType && Objects.equals(refCols, c.refCols);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, constaintType, refCols);
    }
}
