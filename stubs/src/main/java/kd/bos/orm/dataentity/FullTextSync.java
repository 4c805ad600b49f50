// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.dataentity;

/** Sets up the full-text service's own indexes. */
public class FullTextSync {
    /** The index of all bills' numbers: its states are kept under entity "all_billno". */
    public static void createAllBillNoIndex() {
        java.util.List<kd.bos.fulltext.MonitorValue> values = new java.util.ArrayList<>();
        values.add(new kd.bos.fulltext.MonitorValue("billno", kd.bos.fulltext.FTStatuEnum.ADDED));
        standin.Store.get().putObject("ft_monitor", "all_billno", values);
    }
}
