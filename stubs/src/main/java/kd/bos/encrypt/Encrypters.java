// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Reversible encoding of a text (Base64, marked), as the host's encrypter round-trips it. */
public class Encrypters {
    private static final String MARK = "enc:";

    public static String encode(String text) {
        if (text == null) return null;
        return MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null || !text.startsWith(MARK)) return text;
        return new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
    }
}
