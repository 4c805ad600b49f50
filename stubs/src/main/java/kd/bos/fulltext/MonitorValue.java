// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.fulltext;

/** The index state of one property of an entity. */
public class MonitorValue {
    private final String propertyName;
    private final FTStatuEnum status;

    public MonitorValue(String propertyName, FTStatuEnum status) {
        this.propertyName = propertyName;
        this.status = status;
    }

    public String getPropertyName() { return propertyName; }
    public FTStatuEnum getStatus() { return status; }
}
