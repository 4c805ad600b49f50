// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.message;

/** A message pushed to a page of the client. */
public class PushMessage {
    private final PushMessageRange range;
    private final String pageId;
    private final Object content;
    public PushMessage(PushMessageRange range, String pageId, Object content) { this.range = range; this.pageId = pageId; this.content = content; }
    public PushMessageRange getRange() { return range; }
    public String getPageId() { return pageId; }
    public String getContent() { return content instanceof String ? (String) content : com.alibaba.fastjson.JSON.toJSONString(content); }
}
