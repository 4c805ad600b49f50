/*
 * Dynamic form template for the print model that also builds new print metadata from the classpath
 * resource /PrintForm.xml.
 */
package kd.bos.designer.dao;

import java.net.URL;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 套打模型的模板：新套打元数据取自套打模板。
 */
public class PrintFormTemplate extends DynamicFormTemplate {

    private static final String PRINT_RESOURCE = "/PrintForm.xml";

    public PrintFormTemplate(String modelType) {
        super(modelType);
    }

    public PrintMetadata getPrintMetadata() {
        DcxmlSerializer serXml = new DcxmlSerializer(getBinder());
        // The leading slash resolves the resource from the classpath root, not from this class's
        // package.
        URL url = PrintFormTemplate.class.getResource(PRINT_RESOURCE);
        PrintMetadata printMeta = (PrintMetadata) serXml.deserialize(url, null);
        // Each call returns a new object with a freshly generated Id, so two calls never share an
        // Id.
        printMeta.setId(DBServiceHelper.genStringIds("", 1)[0]);
        printMeta.setModelType(getModelType());
        return printMeta;
    }
}
