// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;

public class HyperlinkAp extends kd.bos.metadata.form.ControlAp<Object> {
    private String linkUrl;
    public String getLinkUrl() { return linkUrl; }
    public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }
}
