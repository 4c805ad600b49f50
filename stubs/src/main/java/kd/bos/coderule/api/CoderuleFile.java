// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.coderule.api;

import java.util.List;

/** A code rule's export: a file name and its SQL lines. */
public class CoderuleFile {
    private final String fileName;
    private final List<String> fileContent;
    public CoderuleFile(String fileName, List<String> fileContent) { this.fileName = fileName; this.fileContent = fileContent; }
    public String getFileName() { return fileName; }
    public List<String> getFileContent() { return fileContent; }
}
