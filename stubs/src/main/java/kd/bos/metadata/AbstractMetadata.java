// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A metadata (form, entity, ...): its id and name. */
public abstract class AbstractMetadata {
    private String id;
    private LocaleString name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
}
