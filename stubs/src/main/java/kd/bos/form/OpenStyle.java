// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class OpenStyle {
    private ShowType showType = ShowType.Default;
    private String targetKey;
    private final Map<String, Object> inlineStyleCss = new LinkedHashMap<>();
    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
    public String getTargetKey() { return targetKey; }
    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
    private StyleCss inlineStyle;
    public void setInlineStyleCss(StyleCss css) { inlineStyle = css; }
    public StyleCss getInlineStyleCss() { return inlineStyle; }
    private StyleCss styleCss;
    private java.util.Map<String, String> custParam = new LinkedHashMap<>();
    public void setCustParam(java.util.Map<String, String> custParam) { this.custParam = custParam; }
    /** The custom parameters of the open style (e.g. a tab's id in its container). */
    public java.util.Map<String, String> getCustParam() { return custParam; }
}
