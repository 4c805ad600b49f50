// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

/** The app's own element: its picture. */
public class AppElement {
    private String image;
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
}
