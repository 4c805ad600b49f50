// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.list;

/** How a field is summed up. */
public enum SummaryType {
    NONE(0, "无"), SUM(1, "合计"), AVG(2, "平均"), MAX(3, "最大"), MIN(4, "最小"), COUNT(5, "计数");

    private final int value;
    private final String desc;
    SummaryType(int value, String desc) { this.value = value; this.desc = desc; }
    public int getValue() { return value; }
    public String getDesc() { return desc; }
}
