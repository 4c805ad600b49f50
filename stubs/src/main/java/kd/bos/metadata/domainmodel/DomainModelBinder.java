// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.domainmodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds the type names of serialized metadata ("_Type_") to the host's metadata classes, looked up by simple name
 * in the metadata packages.
 */
public class DomainModelBinder extends kd.bos.dataentity.serialization.ListDcxmlBinder {
    private static final String[] PACKAGES = {
        "kd.bos.metadata.form.", "kd.bos.metadata.form.control.", "kd.bos.metadata.form.container.",
        "kd.bos.metadata.form.mcontrol.", "kd.bos.metadata.form.cardentry.", "kd.bos.metadata.entity.",
        "kd.bos.metadata.entity.commonfield.", "kd.bos.metadata.entity.businessfield.", "kd.bos.metadata.entity.operation.",
        "kd.bos.metadata.list.", "kd.bos.metadata.deploy.", "kd.bos.metadata.filter.", "kd.bos.metadata.report.", "kd.bos.metadata.form.mcontrol.mobtable.", "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.", "kd.bos.metadata.entity.rule.", "kd.bos.metadata.form.rule.", "kd.bos.metadata.", "kd.bos.metadata.devportal.",
        "kd.bos.metadata.list.", "kd.bos.metadata.deploy.", "kd.bos.metadata.filter.", "kd.bos.metadata.report.", "kd.bos.metadata.form.mcontrol.mobtable.", "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.", "kd.bos.metadata.entity.rule.", "kd.bos.metadata.form.rule.", "kd.bos.metadata.", "kd.bos.entity.",
        "kd.bos.metadata.list.", "kd.bos.metadata.deploy.", "kd.bos.metadata.filter.", "kd.bos.metadata.report.", "kd.bos.metadata.form.mcontrol.mobtable.", "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.", "kd.bos.metadata.entity.rule.", "kd.bos.metadata.form.rule.", "kd.bos.metadata.",
        "kd.bos.metadata.perm.", "kd.bos.entity.mulentities.", "kd.bos.entity.mulentities.expr.", "kd.bos.entity.list.",
        "kd.bos.metadata.list.", "kd.bos.metadata.deploy.", "kd.bos.metadata.filter.", "kd.bos.metadata.report.", "kd.bos.metadata.form.mcontrol.mobtable.", "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.", "kd.bos.metadata.entity.rule.", "kd.bos.metadata.form.rule.", "kd.bos.metadata.perm.", "kd.bos.metadata.",
        "kd.bos.entity.devportal.",
    };
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
    private final DomainModelType domainModelType;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType domainModelType) { this.domainModelType = domainModelType; }

    public DomainModelType getDomainModelType() { return domainModelType; }
    public void setWriteInheritFlag(boolean flag) { this.writeInheritFlag = flag; }
    public boolean isWriteInheritFlag() { return writeInheritFlag; }

    /** The class of a type name, or null when the host has none. */
    public Class<?> bindToType(String typeName) {
        if (typeName == null) return null;
        return TYPES.computeIfAbsent(typeName, n -> {
            for (String p : PACKAGES) {
                try {
                    return Class.forName(p + n);
                } catch (ClassNotFoundException e) {
                    // next package
                }
            }
            return Void.class;
        }) == Void.class ? null : TYPES.get(typeName);
    }

    public String bindToName(Class<?> type) { return type.getSimpleName(); }
    private String lcId = "zh_CN";
    public String getLCId() { return lcId; }
    public void setLCId(String lcId) { this.lcId = lcId; this.lcIdSet = true; }
    private boolean serializeDefaultValue;
    public void setSerializeDefaultValue(boolean v) { serializeDefaultValue = v; }
    private boolean inheritFix;

    /** Whether the inheritance of an extended design is repaired while reading it. */
    public boolean isInheritFix() { return inheritFix; }
    public void setInheritFix(boolean inheritFix) { this.inheritFix = inheritFix; }
    private boolean lcIdSet;
    /** Whether a language was set: locale values are then written as their text in it. */
    public boolean isLCIdSet() { return lcIdSet; }
}
