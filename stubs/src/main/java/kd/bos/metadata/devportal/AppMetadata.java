// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;

/** An app's metadata: id, number, name and its function groups. */
public class AppMetadata {
    private String id;
    private String number;
    private LocaleString name;
    private final List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public List<AppFunctionPacketElement> getAppFunctionPackets() { return appFunctionPackets; }
    private String inheritPath;
    private String devType;
    private String masterId;
    public String getInheritPath() { return inheritPath; }
    public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
    /** The app's own element: its number (and id). */
    public AppMetadata getAppElement() { return this; }
}
