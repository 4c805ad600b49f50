// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Stored secrets: "base64:" + the Base64 text; anything else is taken as plain text. */
public class Encrypters {
    private static final String PREFIX = "base64:";

    public static String encode(String text) {
        return text == null ? null : PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null || !text.startsWith(PREFIX)) return text;
        return new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
    private static final String MARK = "enc:";
}
