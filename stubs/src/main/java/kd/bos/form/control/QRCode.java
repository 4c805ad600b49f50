// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

/** A QR code image of a URL. */
public class QRCode extends Control {
    private String url;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; record("url", url); }
}
