// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isEmpty(Object[] array) { return array == null || array.length == 0; }
    public static boolean isNotEmpty(Object[] array) { return !isEmpty(array); }
    @SuppressWarnings("unchecked")
    public static <T> T[] add(T[] array, T element) {
        T[] out = java.util.Arrays.copyOf(array, array.length + 1);
        out[array.length] = element;
        return out;
    }
}
