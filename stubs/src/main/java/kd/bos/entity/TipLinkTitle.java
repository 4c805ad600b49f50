// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** The title of a link in a hint's content: the link's place (index) and the name shown. */
public class TipLinkTitle {
    private String index;
    private LocaleString displayName;

    public String getIndex() { return index; }
    public void setIndex(String index) { this.index = index; }
    public LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
}
