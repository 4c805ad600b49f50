// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.url;

import standin.Store;

public class UrlService {
    public static String getDomainContextUrl() { return Store.get().setting("domainContextUrl", "http://localhost:8080/ierp/"); }
    public static String getFullUrlFromOos(String path) { return path == null ? null : path.startsWith("http") ? path : getDomainContextUrl() + "attachment/download.do?path=" + path; }
    public static String getMobileDomainContextUrl() { return Store.get().setting("mobileDomainContextUrl", getDomainContextUrl()); }
    /** The download URL of a file of the file service. */
    public static String getAttachmentFullUrl(String path) { return path == null ? null : getDomainContextUrl() + "attachment/download.do?path=" + path; }
}
