/*
 * One integrity-check finding: a type code fixed at construction, plus an object id and text set
 * afterwards. These findings are collected into IntegrityCheckingResult lists.
 */
package kd.bos.devportal.checking.plugin;

/**
 * 完整性检查发现的一个错误：错误类型、出错对象id与说明
 */
public class IntegrityError {
    /**
     * Fixed at construction. The id and description stay null until they are set.
     */
    private final int type;
    private String errorId;
    private String description;

    /**
     * @param type 错误类型（检查页面错误列表的类型列）
     */
    public IntegrityError(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getErrorId() {
        return errorId;
    }

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
