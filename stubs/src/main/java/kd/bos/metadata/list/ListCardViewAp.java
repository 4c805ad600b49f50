// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class ListCardViewAp extends ContainerAp<ControlAp<?>> {
    private String alignContent;
    private int layoutStyle;
    public String getAlignContent() { return alignContent; }
    public void setAlignContent(String alignContent) { this.alignContent = alignContent; }
    public int getLayoutStyle() { return layoutStyle; }
    public void setLayoutStyle(int layoutStyle) { this.layoutStyle = layoutStyle; }
}
