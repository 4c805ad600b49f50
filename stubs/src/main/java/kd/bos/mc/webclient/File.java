// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mc.webclient;

/** A file the management centre hands to the web clients. */
public class File {
    private String destPath;
    private String name;
    private String serverType;
    private boolean needUpdate;
    private String fileServerPath;
    public String getDestPath() { return destPath; }
    public void setDestPath(String destPath) { this.destPath = destPath; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getServerType() { return serverType; }
    public void setServerType(String serverType) { this.serverType = serverType; }
    public boolean isNeedUpdate() { return needUpdate; }
    public void setNeedUpdate(boolean needUpdate) { this.needUpdate = needUpdate; }
    public String getFileServerPath() { return fileServerPath; }
    public void setFileServerPath(String fileServerPath) { this.fileServerPath = fileServerPath; }
}
