// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.mulentities;

/** A condition row of a query: (left compare right) joined to the next by its logic. */
public class QSConditionRow {
    private String id;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    private String leftParenthesis;
    public String getLeftParenthesis() { return leftParenthesis; }
    public void setLeftParenthesis(String leftParenthesis) { this.leftParenthesis = leftParenthesis; }
    private Object leftItem;
    public Object getLeftItem() { return leftItem; }
    public void setLeftItem(Object leftItem) { this.leftItem = leftItem; }
    private String compareOp;
    public String getCompareOp() { return compareOp; }
    public void setCompareOp(String compareOp) { this.compareOp = compareOp; }
    private Object rightItem;
    public Object getRightItem() { return rightItem; }
    public void setRightItem(Object rightItem) { this.rightItem = rightItem; }
    private String rightParenthesis;
    public String getRightParenthesis() { return rightParenthesis; }
    public void setRightParenthesis(String rightParenthesis) { this.rightParenthesis = rightParenthesis; }
    private String logicOp;
    public String getLogicOp() { return logicOp; }
    public void setLogicOp(String logicOp) { this.logicOp = logicOp; }
}
