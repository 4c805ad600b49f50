// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A hint shown at a field: type, title, content and when it shows. */
public class Tips {
    private String type;
    private LocaleString title;
    private LocaleString content;
    private boolean showTitle;
    private Object config;
    private String triggerType;

    public Tips() { }
    public Tips(String type, LocaleString title, LocaleString content, boolean showTitle, Object config) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.showTitle = showTitle;
        this.config = config;
    }
    public String getType() { return type; }
    public LocaleString getContent() { return content; }
    public String getTriggerType() { return triggerType; }
    public void setTriggerType(String triggerType) { this.triggerType = triggerType; }

    @Override
    public String toString() { return type + "(" + triggerType + "): " + content; }
    public void setContent(LocaleString content) { this.content = content; }
    public void setType(String type) { this.type = type; }
    private java.util.List<TipLinkTitle> linkTitles = new java.util.ArrayList<>();
    public java.util.List<TipLinkTitle> getLinkTitles() { return linkTitles; }
    public void setLinkTitles(java.util.List<TipLinkTitle> linkTitles) { this.linkTitles = linkTitles; }
}
