// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao.converter;

/** The base of the metadata converters. */
public abstract class MetadataConverter implements IMetadataConverter {
    /** The serializer a converter reads the metadata with. */
    protected kd.bos.metadata.dao.MetadataSerializer serializer;
}
