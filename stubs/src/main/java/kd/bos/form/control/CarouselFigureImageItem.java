// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** An image of a carousel figure: its name and image key. */
public class CarouselFigureImageItem {
    private String name;
    private String imageKey;

    public CarouselFigureImageItem() { }
    public CarouselFigureImageItem(String name, String imageKey) { this.name = name; this.imageKey = imageKey; }
    @SimplePropertyAttribute
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @SimplePropertyAttribute
    public String getImageKey() { return imageKey; }
    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
}
