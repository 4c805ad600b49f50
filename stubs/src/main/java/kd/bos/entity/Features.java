// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity;

/** What a field allows: copying, multi-fill, batch F7 fill, import, export, series new, bulk edit, convert, voucher. */
public class Features {
    private boolean copyable = true;
    private boolean multiFillable;
    private boolean f7BatchFill;
    private boolean importable = true;
    private boolean exportable = true;
    private boolean seriesNewTote;
    private boolean bulkEditable = true;
    private boolean convertTote;
    private boolean allowvoucher;
    public boolean isCopyable() { return copyable; }
    public void setCopyable(boolean copyable) { this.copyable = copyable; }
    public boolean isMultiFillable() { return multiFillable; }
    public void setMultiFillable(boolean multiFillable) { this.multiFillable = multiFillable; }
    public boolean isF7BatchFill() { return f7BatchFill; }
    public void setF7BatchFill(boolean f7BatchFill) { this.f7BatchFill = f7BatchFill; }
    public boolean isImportable() { return importable; }
    public void setImportable(boolean importable) { this.importable = importable; }
    public boolean isExportable() { return exportable; }
    public void setExportable(boolean exportable) { this.exportable = exportable; }
    public boolean isSeriesNewTote() { return seriesNewTote; }
    public void setSeriesNewTote(boolean seriesNewTote) { this.seriesNewTote = seriesNewTote; }
    public boolean isBulkEditable() { return bulkEditable; }
    public void setBulkEditable(boolean bulkEditable) { this.bulkEditable = bulkEditable; }
    public boolean isConvertTote() { return convertTote; }
    public void setConvertTote(boolean convertTote) { this.convertTote = convertTote; }
    public boolean isAllowvoucher() { return allowvoucher; }
    public void setAllowvoucher(boolean allowvoucher) { this.allowvoucher = allowvoucher; }
}
