// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dataentity;

/** Creates an instance of a class by name; a class the stand-in does not hold gives null. */
public class TypesContainer {
    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
