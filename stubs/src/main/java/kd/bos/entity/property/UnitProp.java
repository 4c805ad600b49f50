// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
