// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.base;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends kd.bos.bill.BillShowParameter {
}
