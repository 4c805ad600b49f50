// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.balance.checker;

import kd.bos.metadata.entity.EntityMetadata;

/** Checks a balance table's entity; the stand-in has no balance rules to add. */
public class BalanceTbChecker {
    private final EntityMetadata entityMetadata;

    public BalanceTbChecker(EntityMetadata entityMetadata) { this.entityMetadata = entityMetadata; }

    public void checkMetadata() { }
}
