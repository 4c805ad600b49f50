// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.isv;

public class IsvParamCache {
    private static final ThreadLocal<Boolean> PARAM = new ThreadLocal<>();
    public static void setIsvParam(boolean value) { PARAM.set(value); }
    public static boolean getIsvParam() { return Boolean.TRUE.equals(PARAM.get()); }
    public static void remove() { PARAM.remove(); }
}
