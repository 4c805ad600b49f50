// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.businessfield;

public class ModifierField extends BasedataField {
    private String editSearchProp;
    public String getEditSearchProp() { return editSearchProp; }
    public void setEditSearchProp(String editSearchProp) { this.editSearchProp = editSearchProp; }
    private String numberProp;
    public String getNumberProp() { return numberProp; }
    public void setNumberProp(String numberProp) { this.numberProp = numberProp; }
}
