// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;
import kd.bos.metadata.AbstractDesignMeta;

public class DesignEntityMeta extends kd.bos.metadata.AbstractDesignMeta {
}
