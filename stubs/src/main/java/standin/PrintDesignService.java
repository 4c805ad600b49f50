// Stand-in for the platform host (not the real platform): the print designer's service, a server not had here.
package standin;

import java.util.Map;

import kd.bos.service.IFormDesignService;

/** The old print is closed when the setting "oldPrintClose" is true; a new template needs no finishing here. */
public class PrintDesignService implements IFormDesignService {
    @Override
    public boolean isOldPrintClose() { return Boolean.parseBoolean(Store.get().setting("oldPrintClose", "false")); }

    @Override
    public void afterCreateTpl(Map<String, Object> result) { }

    @Override
    public void afterSave(Map<String, Object> content) { }

    /** A template of the store's print templates (entity "bos_manageprinttpl") can be edited. */
    @Override
    public boolean isCanEditTpl(String tplId) { return Store.get().find("bos_manageprinttpl", tplId) != null; }

    @Override
    public String preview(String pageId, String formId, String tplId) { return "preview?formId=" + formId + "&tplId=" + tplId; }

    /** Copies the print template's row (bos_formmeta) under the new number and name into the app's unit: {"success", "formid"}. */
    @Override
    public Map<String, Object> copyPrintMetadata(Map<String, Object> params) {
        return kd.bos.servicehelper.MetadataServiceHelper.copyMobleFormMetadata((String) params.get("bizFormId"), (String) params.get("bizAppId"),
                (String) params.get("bizUnitId"), (String) params.get("formNumber"), new kd.bos.dataentity.entity.LocaleString((String) params.get("tplName")));
    }
}
