// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {
    public static String generateShortUuid() { return UUID.randomUUID().toString().replace("-", "").substring(0, 8); }

    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
}
