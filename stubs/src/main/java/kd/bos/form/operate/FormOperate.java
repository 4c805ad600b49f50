// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate() { }
    public FormOperate(String operateKey) { super(operateKey); }
    private kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
    public kd.bos.dataentity.OperateOption getOption() { return option; }
    public void setOption(kd.bos.dataentity.OperateOption option) { this.option = option; }
}
