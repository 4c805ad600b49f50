// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.gpt;

import java.util.Map;

/** An action the GPT chat service runs on an open form page. */
public interface IGPTFormAction {
    Map<String, String> invokeAction(String pageId, String action, Map<String, String> params);
}
