// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

public class MetaBuildContext {
    private boolean newPage;

    public boolean isNewPage() { return newPage; }
    public void setNewPage(boolean newPage) { this.newPage = newPage; }
}
