// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** An image of a carousel figure: its name and its image (Url, relative to the domain). */
public class CarouselFigureImageItem {
    private String name;
    private String url;

    public CarouselFigureImageItem() { }
    public CarouselFigureImageItem(String name, String imageKey) { this.name = name; this.url = imageKey; }
    @SimplePropertyAttribute
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @SimplePropertyAttribute
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
