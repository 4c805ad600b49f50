// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

/** Which elements a tree shows: only matched classes (when any are given), never invalid ones. */
public class BuildOption {
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private final List<Class<?>> invalidClassTypes = new ArrayList<>();

    public void addMatchedClassTypes(Class<?> type) { matchedClassTypes.add(type); }
    public void addInvalidClassTypes(Class<?> type) { if (type != null) invalidClassTypes.add(type); }
    public List<Class<?>> getMatchedClassTypes() { return matchedClassTypes; }
    public List<Class<?>> getInvalidClassTypes() { return invalidClassTypes; }

    public boolean accepts(Class<?> type) {
        for (Class<?> c : invalidClassTypes) if (c.isAssignableFrom(type)) return false;
        if (matchedClassTypes.isEmpty()) return true;
        for (Class<?> c : matchedClassTypes) if (c.isAssignableFrom(type)) return true;
        return false;
    }
}
