// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.license.api;

/** The licence service: the product's licensed mode (0: none). */
public interface ILicenseService {
    int getModeType();
}
