// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.service;

import java.util.Map;

/** The print template designer's service (not present in the stand-in). */
public interface IFormDesignService {
    boolean isCanEditTpl(String tplId);
    String preview(String pageId, String formId, String tplId);
    void afterSave(Map<String, Object> content);
    /** Whether the old print (templates of the first print designer) is switched off. */
    boolean isOldPrintClose();
    /** Finishes a print template that was just built. */
    void afterCreateTpl(Map<String, Object> result);
    /** Copies a print template (params bizFormId, bizAppId, bizUnitId, formNumber, tplName). */
    Map<String, Object> copyPrintMetadata(Map<String, Object> params);
}
