// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** A pair of quantity fields: the source one is converted into the target one. */
public class UnitConvertDTO {
    private String srcQtyField;
    private String distQtyField;

    public String getSrcQtyField() { return srcQtyField; }
    public void setSrcQtyField(String srcQtyField) { this.srcQtyField = srcQtyField; }
    public String getDistQtyField() { return distQtyField; }
    public void setDistQtyField(String distQtyField) { this.distQtyField = distQtyField; }
}
