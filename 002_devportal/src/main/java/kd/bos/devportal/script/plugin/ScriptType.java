package kd.bos.devportal.script.plugin;

/**
 * 脚本插件类型，值为插件类型下拉框的取值（与 ScriptUtil 的插件类序号一致）
 */
public enum ScriptType {
    /** 表单插件 */
    FormPlugin("1"),
    /** 单据插件 */
    BillPlugin("2"),
    /** 列表插件 */
    ListPlugin("3"),
    /** 操作插件 */
    OperationPlugin("4"),
    /** 测试用例插件 */
    TestCasePlugin("5"),
    /** 工具类脚本插件 */
    ToolPlugin("6"),
    /** 流程插件 */
    WorkflowPlugin("7"),
    /** WEB单据API插件 */
    BillWebApiPlugin("8"),
    /** 移动端单据插件 */
    MobBillPlugin("9"),
    /** 单据转换插件 */
    BillRevertPlugin("10"),
    /** 单据反写插件 */
    BillRewritePlugin("11"),
    /** 打印服务插件 */
    PrintServicePlugin("12");

    /**
     * Holds "1" to "12". ScriptUtil.getClassFullNameByIndex takes the same number as an int, so a
     * new type must be appended to both lists at the same position.
     */
    private final String value;

    ScriptType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
