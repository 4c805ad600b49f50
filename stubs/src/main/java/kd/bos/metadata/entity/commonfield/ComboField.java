// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field<Object> {
    private int maxLength;
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    private java.util.List<ComboItem> items = new java.util.ArrayList<>();
    @kd.bos.dataentity.entity.CollectionPropertyAttribute(name = "Items", collectionItemPropertyType = ComboItem.class)
    public java.util.List<ComboItem> getItems() { return items; }
    public void setItems(java.util.List<ComboItem> items) { this.items = items; }
}
