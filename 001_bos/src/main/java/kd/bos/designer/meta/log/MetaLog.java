/*
 * Plain data holder for one metadata change record. Each field is only read and written through
 * its matching getter and setter, with no checks or defaults beyond Java's: 0 for the long fields,
 * null for the others. The Date is stored and returned as the same reference, so changing it
 * outside changes the record.
 */
package kd.bos.designer.meta.log;

import java.util.Date;

/**
 * 元数据变更记录：记录id、元数据版本、操作人、操作时间、开发商，以及该版本的元数据xml。
 */
public class MetaLog {

    private long id;
    private long version;
    private long operator;
    private Date operateTime;
    private String isv;
    private String xml;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getOperator() {
        return operator;
    }

    public void setOperator(long operator) {
        this.operator = operator;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
