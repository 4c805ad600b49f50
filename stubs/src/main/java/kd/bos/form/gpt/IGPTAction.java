// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.gpt;

import java.util.Map;

/** An action the GPT chat service calls back with its answer. */
public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
