/*
 * Displays the results of a developer-prefix check in an entry grid. The static show method builds
 * a modal form parameter that carries the results as a JSON string under "results". When the
 * result form opens, afterCreateNewData parses that string back into IsvCheckResult objects and
 * adds one entry row per result.
 */
package kd.bos.designer;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.MetaIsvCheck.IsvCheckResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 开发商标识校验结果：列出不以当前开发商标识开头的控件、字段和表。
 */
public class MetaIsvCheckResultPlugIn extends AbstractFormPlugin {

    public static final String FORM_ID = "bos_designer_isvcheckresult";
    private static final String RESULTS = "results";
    private static final String ENTRY = "entryentity";

    /**
     * 结果界面的打开参数。
     */
    public static FormShowParameter show(Collection<IsvCheckResult> results) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Results travel as JSON in a custom parameter; afterCreateNewData must parse them with
        // the same IsvCheckResult type.
        parameter.setCustomParam(RESULTS, SerializationUtils.toJsonString(results));
        return parameter;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String json = (String) getView().getFormShowParameter().getCustomParam(RESULTS);
        List<IsvCheckResult> results = SerializationUtils.fromJsonStringToList(json, IsvCheckResult.class);
        // With no parsed results the grid stays empty.
        if (results == null) {
            return;
        }
        for (IsvCheckResult result : results) {
            // Each result gets its own new row, and the values are written to the index that
            // createNewEntryRow returns.
            int row = getModel().createNewEntryRow(ENTRY);
            // The metadata type column shows the type's localized name as text.
            getModel().setValue("metatype", result.getMetaType().getName().toString(), row);
            getModel().setValue("name", result.getName(), row);
            getModel().setValue("control", result.getControl(), row);
            getModel().setValue("table", result.getTable(), row);
            getModel().setValue("field", result.getField(), row);
            getModel().setValue("descriptions", result.getDescriptions(), row);
        }
    }
}
