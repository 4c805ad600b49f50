// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db;

/** A column of a table as the database describes it. */
public class FieldInfo {
    private final String fieldName;
    private final String dataType;
    private final Object dataDefault;
    private final long dataLength;
    private final int dataPrecision;
    private final int dataScale;
    private final boolean nullable;

    public FieldInfo(String fieldName, String dataType, Object dataDefault, long dataLength, int dataPrecision, int dataScale, boolean nullable) {
        this.fieldName = fieldName;
        this.dataType = dataType;
        this.dataDefault = dataDefault;
        this.dataLength = dataLength;
        this.dataPrecision = dataPrecision;
        this.dataScale = dataScale;
        this.nullable = nullable;
    }

    public String getFieldName() { return fieldName; }
    public String getDataType() { return dataType; }
    public Object getDataDefault() { return dataDefault; }
    public long getDataLength() { return dataLength; }
    public int getDataPrecision() { return dataPrecision; }
    public int getDataScale() { return dataScale; }
    public boolean isNullable() { return nullable; }
}
