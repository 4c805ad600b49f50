// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.Plugin;

/** An operation of an entity and its plug-ins. */
public class Operation extends kd.bos.metadata.AbstractElement {
    private String id;
    private String key;
    private LocaleString name;
    private String operationType;
    private List<Plugin> plugins = new ArrayList<>();
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getOperationType() { return operationType; }
    public void setOperationType(String operationType) { this.operationType = operationType; }
    public List<Plugin> getPlugins() { return plugins; }
    public void setPlugins(List<Plugin> plugins) { this.plugins = plugins; }
    private kd.bos.metadata.entity.operation.OperationParameter parameter;
    public kd.bos.metadata.entity.operation.OperationParameter getParameter() { return parameter; }
    public void setParameter(kd.bos.metadata.entity.operation.OperationParameter parameter) { this.parameter = parameter; }
}
