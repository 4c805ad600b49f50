// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

/** An item of an entity's metadata: an entity, an entry or a field. */
public class EntityItem<T> extends AbstractElement {
}
