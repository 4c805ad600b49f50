/*
 * Runs the data dictionary export as a scheduled task: it reads the app ids and the format from
 * the task parameters, picks the Excel or Html exporter, and reports the outcome through the
 * task's custom feedback data.
 */
package kd.bos.newdevportal.table;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 数据字典导出任务：按参数 exportFormat（"1" 为 Excel，否则 Html）导出参数 appIds 的应用，
 * 完成时把下载地址（url）或错误（error）作为任务数据返回
 */
public class DataDictExportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(DataDictExportTask.class);

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        List<String> appIds = (List<String>) params.get("appIds");
        String exportFormat = (String) params.get("exportFormat");
        Map<String, Object> result = new HashMap<>(2);
        try {
            String url = "1".equals(exportFormat) ? new DataDictExcelExporter(appIds, this).exportExcel()
                    : new DataDictHtmlExporter(appIds, this).exportHtml();
            result.put("url", url);
        } catch (IOException | RuntimeException e) {
            log.error(e);
            result.put("error", e.getMessage());
        }
        feedbackCustomdata(result);
    }
}
