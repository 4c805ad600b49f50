// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.IDataModel;

/** The host's data model of a form. */
public abstract class FormDataModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IDataModel {
}
