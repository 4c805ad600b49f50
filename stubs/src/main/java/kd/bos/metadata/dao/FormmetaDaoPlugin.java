// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;

/** Hears a form's save: by default the runtime metadata of the saved form is rebuilt. */
public class FormmetaDaoPlugin {
    public void saveRuntimeMeta(boolean isDraft, AbstractMetadata[] metadatas) {
        for (AbstractMetadata m : metadatas) if (m != null && m.getId() != null) MetadataDao.rebuildRuntimeMetaById(m.getId());
    }
}
