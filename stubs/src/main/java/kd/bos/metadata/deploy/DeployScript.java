// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** A deploy package of scripts: the script rows. */
public class DeployScript extends DeployMetadata {
    private List<DynamicObject> scripts = new ArrayList<>();
    public static kd.bos.metadata.domainmodel.DomainModelBinder getDCBinder() { return DeployMetadata.getDCBinder(); }
    public List<DynamicObject> getScripts() { return scripts; }
    public void setScripts(List<DynamicObject> scripts) { this.scripts = scripts; }
}
