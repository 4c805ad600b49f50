// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list of the entity's rows opened to pick from (lookup). */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityNumber);
        p.setFormId("bos_listf7");
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("billFormId", entityNumber);
        return p;
    }
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style, boolean showApproved) {
        ListShowParameter p = createShowListForm(entityNumber, isMultiSelect);
        p.setF7Style(f7Style);
        return p;
    }
}
