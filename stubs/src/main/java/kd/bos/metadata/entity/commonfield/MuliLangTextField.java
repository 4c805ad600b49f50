// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

/** A text in several languages: its values stand in the entity's _L table; a GL field also keeps one in the main table. */
public class MuliLangTextField extends TextField {
    private boolean gl;

    public boolean isGL() { return gl; }
    public void setGL(boolean gl) { this.gl = gl; }
    private boolean gL;
}
