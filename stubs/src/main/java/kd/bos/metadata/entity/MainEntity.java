// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity;

/** The header entity of a form. */
public class MainEntity extends Entity<MainEntity, Object> {
}
