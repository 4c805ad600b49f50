// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.message;

/** A message the server pushes to clients over the web socket. */
public class PushMessage {
    private final PushMessageRange range;
    private final String target;
    private final String content;
    public PushMessage(PushMessageRange range, String target, String content) { this.range = range; this.target = target; this.content = content; }
    public PushMessageRange getRange() { return range; }
    public String getTarget() { return target; }
    public String getContent() { return content instanceof String ? (String) content : com.alibaba.fastjson.JSON.toJSONString(content); }
    private final String pageId;
    public PushMessage(PushMessageRange range, String pageId, Object content) { this.range = range; this.pageId = pageId; this.content = content; }
    public String getPageId() { return pageId; }
}
