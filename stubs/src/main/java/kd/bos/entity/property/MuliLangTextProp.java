// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

public class MuliLangTextProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public MuliLangTextProp(String name) { super(name, String.class); }
}
