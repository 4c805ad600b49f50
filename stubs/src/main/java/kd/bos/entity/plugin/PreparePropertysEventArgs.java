// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();
    public List<String> getFieldKeys() { return fieldKeys; }
}
