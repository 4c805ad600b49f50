// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Encodes text sent to the client: "base64" gives Base64, anything else leaves it as it is. */
public class KDEncodeUtil {
    public static String kdEncoding(String encodeType, String text) {
        if (text == null || !"base64".equalsIgnoreCase(encodeType)) return text;
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
