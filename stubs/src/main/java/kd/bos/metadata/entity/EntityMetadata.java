// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractMetadata;

/** An entity's metadata: its items are the entity, its entries and fields. */
public class EntityMetadata extends AbstractMetadata {
}
