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
}
