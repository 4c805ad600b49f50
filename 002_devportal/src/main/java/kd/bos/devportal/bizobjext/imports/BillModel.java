/*
 * Mutable bean with no logic or checks. Each field stays null until its setter is called.
 */
package kd.bos.devportal.bizobjext.imports;

/**
 * 单据（页面）的基本信息：页面id、编码、业务单元id、实体id
 */
public class BillModel {
    private String fid;
    private String number;
    private String unitId;
    private String entityId;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
