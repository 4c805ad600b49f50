// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service.metadata.design;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** Design-time metadata services: a domain model's extension controls, the store's rows "bos_domainmodelext" (modeltype, data). */
public class DesignMetadataServiceImpl {
    /** The extension control settings of the model type as JSON text, "{}" when none are kept. */
    public String getDomainModelExt(String modelType) {
        for (DynamicObject row : Store.get().rows("bos_domainmodelext")) {
            if (row.getString("modeltype") != null && row.getString("modeltype").equals(modelType)) return row.getString("data");
        }
        return "{}";
    }
}
