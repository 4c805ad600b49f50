// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** A thumbnail size of a picture. */
public class ThumbnailsParameter {
    private int width;
    private int height;

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
}
