// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.container;

public class AdvConBarItemAp extends kd.bos.metadata.form.ControlAp<Object> {
    private String operationKey;
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    private final java.util.List<kd.bos.metadata.entity.commonfield.DropdownItem> dropdownItems = new java.util.ArrayList<>();
    /** The items of the button's drop-down (a split button). */
    public java.util.List<kd.bos.metadata.entity.commonfield.DropdownItem> getDropdownItems() { return dropdownItems; }
    /** The control as the client builds it: id, key, name, operation and drop-down items. */
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> c = new java.util.LinkedHashMap<>();
        c.put("id", getId());
        c.put("key", getKey());
        c.put("text", getName() == null ? null : getName().getLocaleValue());
        if (operationKey != null) c.put("opk", operationKey);
        if (!dropdownItems.isEmpty()) {
            java.util.List<String> keys = new java.util.ArrayList<>();
            for (kd.bos.metadata.entity.commonfield.DropdownItem d : dropdownItems) keys.add(d.getKey());
            c.put("dropdownItems", keys);
        }
        return c;
    }
}
