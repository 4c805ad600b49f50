// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.validation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.rule.FieldId;

/** A validation rule of an operation: the fields it checks. */
public class AbstractValidation {
    private List<FieldId> fields = new ArrayList<>();

    public List<FieldId> getFields() { return fields; }
    public void setFields(List<FieldId> fields) { this.fields = fields; }
}
