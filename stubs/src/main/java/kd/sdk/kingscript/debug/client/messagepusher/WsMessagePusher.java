// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.sdk.kingscript.debug.client.messagepusher;

/** Hears the script debugger's messages for the client. */
public interface WsMessagePusher {
    void pushMessage(String json);
}
