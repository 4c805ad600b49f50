// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.utils;
import java.util.UUID;

/** Short unique ids. */
public class Uuid8 {
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static String generateShortUuid() {
        java.util.UUID u = java.util.UUID.randomUUID();
        long v = u.getMostSignificantBits() ^ u.getLeastSignificantBits();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) { sb.append(CHARS.charAt((int) Math.floorMod(v, 36L))); v /= 36; }
        return sb.toString();
    }
}
