// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

public class DecimalListColumnAp extends ListColumnAp {
    private Boolean zeroShow;
    public Boolean getZeroShow() { return zeroShow; }
    public void setZeroShow(Boolean zeroShow) { this.zeroShow = zeroShow; }
}
