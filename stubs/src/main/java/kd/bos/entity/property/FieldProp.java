// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A field of a business object, stored in its column (alias). */
public class FieldProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty implements IFieldHandle {
    private final String compareGroupID;
    public FieldProp(String name, Class<?> type, String alias, String compareGroupID) {
        super(name, type, alias);
        this.compareGroupID = compareGroupID;
    }
    @Override public String getCompareGroupID() { return compareGroupID; }
    /** The compare type group of a kind of field (its design class's simple name): "1" numbers, "2" dates, else "0". */
    public static String compareGroupOf(String fieldType) {
        return fieldType.matches("(Integer|Decimal|Amount|Qty|Price|Long|BigInt)Field") ? "1" : fieldType.matches("Date(Time)?Field") ? "2" : "0";
    }
    private boolean mustInput;
    private Object defValue;
    public FieldProp(String name, Class<?> propertyType) { this(name, propertyType, null, null); }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public Object getDefValue() { return defValue; }
    public void setDefValue(Object defValue) { this.defValue = defValue; }
}
