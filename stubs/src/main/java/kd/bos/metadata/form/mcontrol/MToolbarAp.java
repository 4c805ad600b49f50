// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.mcontrol;

public class MToolbarAp extends kd.bos.metadata.form.ContainerAp<Object> {
    private int itemStyle;
    public int getItemStyle() { return itemStyle; }
    public void setItemStyle(int itemStyle) { this.itemStyle = itemStyle; }
    private int textStyle;
    public int getTextStyle() { return textStyle; }
    public void setTextStyle(int textStyle) { this.textStyle = textStyle; }
}
