// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import standin.Store;

/** The host's metadata, read from the stand-in store: pages are rows of bos_formmeta. */
public class MetadataDao {
    /** A page's metadata (a print template's for PrintModel rows), or null when no page has the id. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        DynamicObject row = Store.get().find("bos_formmeta", id);
        if (row == null) return null;
        FormMetadata meta = "PrintModel".equals(row.getString("modeltype")) ? new PrintMetadata() : new FormMetadata();
        meta.setId(id);
        meta.setName(new LocaleString(row.getString("metaname") == null ? row.getString("number") : row.getString("metaname")));
        return meta;
    }
}
