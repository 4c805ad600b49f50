// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends TextField {
    private boolean gL;
    public boolean isGL() { return gL; }
    public void setGL(boolean gL) { this.gL = gL; }
}
