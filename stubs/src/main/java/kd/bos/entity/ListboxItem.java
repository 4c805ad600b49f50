// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** An item of a list box: its id and its text. */
public class ListboxItem {
    private String id;
    private String content;

    public ListboxItem() { }
    public ListboxItem(String id, String content) {
        this.id = id;
        this.content = content;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
