// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.ext.form.control;

/** A custom control of the client: the data sent to it. */
public class CustomControl extends kd.bos.form.control.Control {
    private Object data;
    public void setData(Object data) { this.data = data; record("data", com.alibaba.fastjson.JSON.toJSONString(data)); }
    public Object getData() { return data; }
}
