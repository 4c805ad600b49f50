/*
 * Holds one merge check result: a check name, its description, a pass flag and detail text. The
 * flag starts as true, so an item counts as passed until setStatus(false) is called.
 */
package kd.bos.devportal.metamerge;

/**
 * 合并检查项：名称、说明、是否通过（默认通过）及不通过的明细
 */
public class CheckItem {
    private String name;
    private String description;
    private boolean status = true;
    private String detail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
