// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

/** Turns a designer's content ({formmeta, entitymeta}) into metadata. */
public interface IMetadataConverter {
    AbstractMetadata convertTo(Map<String, Object> content);
}
