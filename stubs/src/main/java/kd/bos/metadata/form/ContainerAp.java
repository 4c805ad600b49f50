// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form;

public class ContainerAp<T> extends ControlAp<T> {
    private final java.util.List<ControlAp<?>> children = new java.util.ArrayList<>();
    /** The controls in this container (filled when its form's metadata is indexed). */
    public java.util.List<ControlAp<?>> getItems() { return children; }
    private boolean collapsible;
    public boolean isCollapsible() { return collapsible; }
    public void setCollapsible(boolean collapsible) { this.collapsible = collapsible; }
    private String alignItems;
    public String getAlignItems() { return alignItems; }
    public void setAlignItems(String alignItems) { this.alignItems = alignItems; }
    private String direction;
    public String getDirection() { return direction; }
    public void setDirection(String direction) { this.direction = direction; }
    private boolean wrap;
    public boolean isWrap() { return wrap; }
    public void setWrap(boolean wrap) { this.wrap = wrap; }
    private String justifyContent;
    public String getJustifyContent() { return justifyContent; }
    public void setJustifyContent(String justifyContent) { this.justifyContent = justifyContent; }
    /** The container as the client draws it, with its items. */
    @Override
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> map = super.createControl();
        java.util.List<Object> list = new java.util.ArrayList<>();
        for (ControlAp<?> c : children) list.add(c.createControl());
        map.put("items", list);
        return map;
    }
    /** A runtime container holding its items' runtime controls. */
    @Override
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.container.Container c = new kd.bos.form.container.Container();
        c.setKey(getKey());
        for (ControlAp<?> item : children) c.getItems().add(item.buildRuntimeControl());
        return c;
    }
}
