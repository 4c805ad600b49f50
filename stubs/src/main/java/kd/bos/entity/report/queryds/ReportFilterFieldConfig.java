// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.report.queryds;

/** The filter fields of a report. */
public class ReportFilterFieldConfig {
    private java.util.List<ReportFilterField> reportFilterFields = new java.util.ArrayList<>();
    public java.util.List<ReportFilterField> getReportFilterFields() { return reportFilterFields; }
    public void setReportFilterFields(java.util.List<ReportFilterField> reportFilterFields) { this.reportFilterFields = reportFilterFields; }
}
