// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/** Checks exchange rate field groups of a form; the stand-in has no such groups. */
public class ExchangeRateGroupCheckUtil {
    public static void checkExchangeRateGroupField(FormMetadata formMetadata, EntityMetadata entityMetadata) {
    }
}
