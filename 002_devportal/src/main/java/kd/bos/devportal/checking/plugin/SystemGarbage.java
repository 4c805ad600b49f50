/*
 * One leftover record found by the system garbage check: a type code fixed by the constructor,
 * plus an id and description filled in through setters.
 */
package kd.bos.devportal.checking.plugin;

/**
 * 系统垃圾数据检查发现的一条垃圾数据：类型、数据id与说明
 */
public class SystemGarbage {
    /**
     * No range check is made, so values outside the documented codes are kept as given.
     */
    private final int type;
    private String id;
    private String describe;

    /**
     * @param type 垃圾数据类型（1 页面、2 脚本、3 应用、4 实体、5 运行时元数据）
     */
    public SystemGarbage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }
}
