// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A click on a hyperlink of a list row; a plug-in may cancel the default (opening the row's bill). */
public class HyperLinkClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.event = new HyperLinkClickEvent(source, fieldName, rowIndex);
    }
    public String getFieldName() { return fieldName; }
    public int getRowIndex() { return rowIndex; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    private final HyperLinkClickEvent event;
    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event.getSource());
        this.fieldName = event.getFieldName();
        this.rowIndex = event.getRowIndex();
        this.event = event;
    }
    public HyperLinkClickEvent getHyperLinkClickEvent() { return event; }
}
