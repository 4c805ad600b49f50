// Stand-in for the platform host (not the real platform): only what the program calls.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Resources {
    /** A text resource on the class path (UTF-8); empty when none. */
    public static String read(String path) {
        try (InputStream in = Resources.class.getResourceAsStream(path)) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }
}
