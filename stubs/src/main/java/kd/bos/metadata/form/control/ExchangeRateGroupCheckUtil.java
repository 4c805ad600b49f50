// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * Checks the exchange-rate groups of a form's currency fields and adds what it finds to the
 * entity's build errors. The stand-in's metadata has no exchange-rate group fields, so there is
 * nothing to find.
 */
public class ExchangeRateGroupCheckUtil {
    public static void checkExchangeRateGroupField(FormMetadata formMetadata, EntityMetadata entityMetadata) {
    }
}
