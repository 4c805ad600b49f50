// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.mcontrol;

public class MobileSearchAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
