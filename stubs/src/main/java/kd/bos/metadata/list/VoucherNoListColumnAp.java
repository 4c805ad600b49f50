// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.list;

/** A list column of voucher numbers. */
public class VoucherNoListColumnAp extends ListColumnAp {
}
