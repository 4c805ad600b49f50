// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;

/** A form's stored design metadata: form and entity design rows, and their per-language rows. */
public class DesignerMetas {
    private List<AbstractDesignMeta> items = new ArrayList<>();

    public List<AbstractDesignMeta> getItems() { return items; }
    public void setItems(List<AbstractDesignMeta> items) { this.items = items; }

    public DesignFormMeta getDesignFormMeta() { for (AbstractDesignMeta m : items) if (m instanceof DesignFormMeta) return (DesignFormMeta) m; return null; }
    public DesignEntityMeta getDesignEntityMeta() { for (AbstractDesignMeta m : items) if (m instanceof DesignEntityMeta) return (DesignEntityMeta) m; return null; }
    public List<DesignFormMetaL> getDesignFormMetaL() { return new ArrayList<>(); }
    public List<DesignEntityMetaL> getDesignEntityMetaL() { return new ArrayList<>(); }

    public String toJsonString() { return JSON.toJSONString(items); }
}
