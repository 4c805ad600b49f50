// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.decode;

import kd.bos.form.IClientViewProxy;

/**
 * The client's field encoding. The stand-in's client posts values as typed (no encoding), so its handler
 * gives the value back as posted.
 */
public class DecodeHandlerFactory {
    public interface DecodeHandler {
        String decode(String value);
    }

    public static void sendValidatorEncodingElements(String key, IClientViewProxy proxy) { proxy.addAction("encodingElements", key); }
    public static void sendRuleEncodingElements(String key, IClientViewProxy proxy) { proxy.addAction("encodingElements", key); }
    public static DecodeHandler getDecodeHandler(String type) { return value -> value; }
    public static void sendDesignerEncodingElements(String key, IClientViewProxy proxy) { proxy.addAction("encodingElements", key); }
}
