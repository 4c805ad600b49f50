// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.IFrameMessage;

/** An embedded page: its address and the messages posted to it. */
public class IFrame extends Control {
    private String src;
    public void setSrc(String src) { this.src = src; record("src", src); }
    public String getSrc() { return src; }
    /** The page hears the message; on "updatetolocale" the Git compare page writes its right side into the user's clone. */
    public void postMessage(IFrameMessage message) {
        record("postMessage", JSON.toJSONString(message));
        if ("updatetolocale".equals(message.getType())) standin.GitResolvePage.updateToLocale(message.getOrigin());
    }
}
