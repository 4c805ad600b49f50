// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.commonfield;

public class GeoPointField extends Field<Object> {
    private String addressFieldName;
    private String latitudeFieldName;
    private String longitudeFieldName;
    public String getAddressFieldName() { return addressFieldName; }
    public void setAddressFieldName(String v) { this.addressFieldName = v; }
    public String getLatitudeFieldName() { return latitudeFieldName; }
    public void setLatitudeFieldName(String v) { this.latitudeFieldName = v; }
    public String getLongitudeFieldName() { return longitudeFieldName; }
    public void setLongitudeFieldName(String v) { this.longitudeFieldName = v; }
}
