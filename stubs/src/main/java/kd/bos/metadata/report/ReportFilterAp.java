// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.report;

public class ReportFilterAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
