// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.base;

public class BaseShowParameter extends kd.bos.bill.BillShowParameter {
}
