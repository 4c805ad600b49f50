// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.operate;

public class AbstractOperate {

    private String operateKey;
    private String operationType;
    private kd.bos.form.IFormView view;

    public AbstractOperate() { }
    public AbstractOperate(String operateKey) { this.operateKey = operateKey; this.operationType = operateKey; }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public String getType() { return operationType; }
    public void setType(String type) { this.operationType = type; }
    public kd.bos.form.IFormView getView() { return view; }
    public void setView(kd.bos.form.IFormView view) { this.view = view; }
}
