// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

public class Style {
    private Margin margin;
    private Padding padding;
    private Border border;
    public Margin getMargin() { return margin; }
    public void setMargin(Margin margin) { this.margin = margin; }
    public Padding getPadding() { return padding; }
    public void setPadding(Padding padding) { this.padding = padding; }
    public Border getBorder() { return border; }
    public void setBorder(Border border) { this.border = border; }
    /** The style as the client takes it: {margin, padding, border}. */
    public java.util.Map<String, Object> getStyle() { java.util.Map<String, Object> m = new java.util.HashMap<>(); m.put("margin", margin); m.put("padding", padding); m.put("border", border); return m; }
}
