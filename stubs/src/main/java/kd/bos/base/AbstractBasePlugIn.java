// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.base;

/** The base of base-data plug-ins. */
public abstract class AbstractBasePlugIn extends kd.bos.bill.AbstractBillPlugIn {
}
