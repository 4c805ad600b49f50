// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;

/** The field kinds of the designer's metadata, by their type name. */
class FormMetadataItems {
    static Field<?> newField(String type) {
        switch (type) {
            case "DecimalField": return new DecimalField();
            case "DateField": return new DateField();
            case "ComboField": return new ComboField();
            case "BasedataField": return new BasedataField();
            case "BasedataPropField": return new BasedataPropField();
            case "TextField": return new TextField();
            default: return new Field<Object>();
        }
    }
}
