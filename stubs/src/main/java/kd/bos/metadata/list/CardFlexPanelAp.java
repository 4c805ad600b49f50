// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

public class CardFlexPanelAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
