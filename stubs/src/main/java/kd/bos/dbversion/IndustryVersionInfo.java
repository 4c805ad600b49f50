// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.dbversion;

public class IndustryVersionInfo {
    private String productNumber;
    private String version;

    public IndustryVersionInfo(String productNumber, String version) {
        this.productNumber = productNumber;
        this.version = version;
    }

    public String getProductNumber() { return productNumber; }
    public String getVersion() { return version; }
}
