// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.list.events;

public interface ListHyperLinkClickListener {
    void hyperLinkClick(ListHyperLinkClickEvent e);
}
