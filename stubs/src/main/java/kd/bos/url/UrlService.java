// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.url;

import standin.Store;

public class UrlService {
    public static String getDomainContextUrl() { return Store.get().setting("domainContextUrl", "http://localhost:8080/ierp/"); }
}
