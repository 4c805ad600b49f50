// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

/** The form designer control of the client. */
public class FormDesigner extends Control {
    public void setProperty(java.util.Map<String, Object> param) { record("setProperty", com.alibaba.fastjson.JSON.toJSONString(param)); }
}
