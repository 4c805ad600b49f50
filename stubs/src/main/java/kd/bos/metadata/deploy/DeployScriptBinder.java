// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.deploy;

/** The binder of script deploy packages (its class locates the system entity files). */
public class DeployScriptBinder extends kd.bos.dataentity.serialization.DcBinder {
}
