// Stand-in for the platform host (not the real platform): the licence service, which always refuses.
package standin;

import kd.bos.license.api.ILicenseService;

/** No licence can be had here: the service grants no licensed mode (0) to anyone. */
public class Licence implements ILicenseService {
    public static final Licence SERVICE = new Licence();

    @Override
    public int getModeType() { return 0; }
}
