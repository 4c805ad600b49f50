// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao.converter;

public class PrintMetadataConverter extends FormMetadataConverter {
    @Override
    protected String typeOf() { return "PrintMetadata"; }
}
