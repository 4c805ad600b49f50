// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

public class ItemClassTypeField extends kd.bos.metadata.entity.commonfield.Field<Object> {
    private java.util.List<Object> itemTypes = new java.util.ArrayList<>();
    public java.util.List<Object> getItemTypes() { return itemTypes; }
    public void setItemTypes(java.util.List<Object> itemTypes) { this.itemTypes = itemTypes; }
}
