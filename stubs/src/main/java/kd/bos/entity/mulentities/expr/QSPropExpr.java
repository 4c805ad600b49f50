// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.mulentities.expr;

/** A property of an entity in a query condition. */
public class QSPropExpr {
    private String objName;
    private String propName;
    public QSPropExpr() { }
    public QSPropExpr(String objName, String propName) { this.objName = objName; this.propName = propName; }
    public String getObjName() { return objName; }
    public void setObjName(String objName) { this.objName = objName; }
    public String getPropName() { return propName; }
    public void setPropName(String propName) { this.propName = propName; }
    @Override public String toString() { return objName + "." + propName; }
}
