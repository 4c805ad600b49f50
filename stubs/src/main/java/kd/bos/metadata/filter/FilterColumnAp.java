// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.filter;

public class FilterColumnAp extends kd.bos.metadata.form.ControlAp<Object> {
}
