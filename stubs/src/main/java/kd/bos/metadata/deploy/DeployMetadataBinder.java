// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.deploy;

/** The binder of deploy packages. */
public class DeployMetadataBinder extends kd.bos.dataentity.serialization.DcBinder {
}
