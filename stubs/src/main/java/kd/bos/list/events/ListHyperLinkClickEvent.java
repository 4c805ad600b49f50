// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

import java.util.EventObject;

/** A click on a hyperlink cell of the list. */
public class ListHyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;

    public ListHyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() { return fieldName; }
    public int getRowIndex() { return rowIndex; }
}
