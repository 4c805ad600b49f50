// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** The business controls of an entity: the platform services it takes part in. */
public class BusinessControl {
    private boolean codeNumber;
    private boolean billType;
    private boolean workFlow;
    private boolean botp;
    private boolean voucher;
    private boolean noSearchEnabled;
    private boolean qingAnalysis = true;
    private boolean enableImport = true;
    private boolean isprint;

    public boolean isCodeNumber() { return codeNumber; }
    public void setCodeNumber(boolean codeNumber) { this.codeNumber = codeNumber; }
    public boolean isBillType() { return billType; }
    public void setBillType(boolean billType) { this.billType = billType; }
    public boolean isWorkFlow() { return workFlow; }
    public void setWorkFlow(boolean workFlow) { this.workFlow = workFlow; }
    public boolean isBotp() { return botp; }
    public void setBotp(boolean botp) { this.botp = botp; }
    public boolean isVoucher() { return voucher; }
    public void setVoucher(boolean voucher) { this.voucher = voucher; }
    public boolean isNoSearchEnabled() { return noSearchEnabled; }
    public void setNoSearchEnabled(boolean noSearchEnabled) { this.noSearchEnabled = noSearchEnabled; }
    public boolean isQingAnalysis() { return qingAnalysis; }
    public void setQingAnalysis(boolean qingAnalysis) { this.qingAnalysis = qingAnalysis; }
    public boolean isEnableImport() { return enableImport; }
    public void setEnableImport(boolean enableImport) { this.enableImport = enableImport; }
    public boolean isIsprint() { return isprint; }
    public void setIsprint(boolean isprint) { this.isprint = isprint; }
}
