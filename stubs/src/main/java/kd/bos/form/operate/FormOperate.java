// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate() { }
    public FormOperate(String operateKey) { super(operateKey); }
}
