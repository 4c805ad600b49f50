// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.deploy;

/** A metadata deploy file: its name and XML content. */
public class DeployFile {
    private String fileName;
    private String fileContent;

    public DeployFile() { }
    public DeployFile(String fileName, String fileContent) { this.fileName = fileName; this.fileContent = fileContent; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileContent() { return fileContent; }
    public void setFileContent(String fileContent) { this.fileContent = fileContent; }
    private String modelType;
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
}
