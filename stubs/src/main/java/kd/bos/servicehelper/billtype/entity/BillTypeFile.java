// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.billtype.entity;

import java.util.List;

/** A bill type's export: a file name and its SQL lines. */
public class BillTypeFile {
    private final String fileName;
    private final List<String> fileContent;
    public BillTypeFile(String fileName, List<String> fileContent) { this.fileName = fileName; this.fileContent = fileContent; }
    public String getFileName() { return fileName; }
    public List<String> getFileContent() { return fileContent; }
}
