/*
 * Shows one grid row per layout template of the requested model type and selects the first row; OK
 * returns the selected row's srcId string to the parent view and closes.
 */
package kd.bos.newdevportal.page;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

/**
 * 开发新门户：自动创建页面：选择模板页面插件。
 *
 */
public class QuickLayoutTemplateSelectPlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log logger = LogFactory.getLog(QuickLayoutTemplateSelectPlugin.class);
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String PROJECTNAME = "bos-devportal-new-plugin";
    private static final String BTN_CLOSE = "btn_close";
    private static final String BTN_OK = "btn_ok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_CLOSE, BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String bizAppId = (String) params.get("bizappid");
        String modelType = (String) params.get("modelType");
        // BillFormModel is used when no modelType is passed.
        List<Map<String, Object>> datas = LayoutTemplateUtil.getTemplateInfo(modelType == null ? "BillFormModel" : modelType);
        if (datas != null && !datas.isEmpty()) {
            // 显示有效数据
            this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, datas.size());
            int i = 0;
            for (Map<String, Object> data : datas) {
                Object imageUri = data.get("imageUri");
                this.getModel().setValue("srcid", data.get("srcId"), i);
                // The picture is the domain context URL followed by the template's imageUri, or by
                // a fallback image path when it has none.
                this.getModel().setValue("picture", String.format("%s%s", UrlService.getDomainContextUrl(),
                        imageUri != null ? imageUri.toString() : "/images/pc/other/bos_jcl_480_26.png"), i);
                Object caption = data.get("caption");
                // A template without a caption gets the localized default caption.
                this.getModel().setValue("caption", caption != null ? caption.toString() : ResManager.loadKDString("默认模板", "QuickLayoutTemplateSelectPlugin_0", PROJECTNAME), i);
                i++;
            }
        } else {
            // Without templates the grid stays empty and afterBindData selects nothing.
            this.getView().showTipNotification(ResManager.loadKDString("当前模型未设置资源文件。", "QuickLayoutTemplateSelectPlugin_1", PROJECTNAME));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 默认选中第一行
        int count = this.getModel().getEntryRowCount(KEY_ENTRYENTITY);
        // Selecting row 0 in advance lets OK work without the user clicking a row.
        if (count > 0) {
            ((AbstractGrid) getControl(KEY_ENTRYENTITY)).selectRows(0);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The key is lowercased with the English locale before matching the lowercase constants,
        // so matching does not depend on the default locale; other keys do nothing.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case BTN_OK:
                EntryGrid entryGrid = (EntryGrid) getControl(KEY_ENTRYENTITY);
                int[] selRows = entryGrid.getEntryState().getSelectedRows();
                // Exactly one row must be selected; none or several show a tip and keep the form
                // open.
                if (selRows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一行", "QuickLayoutTemplateSelectPlugin_2", PROJECTNAME));
                    return;
                }
                String srcId = (String) this.getModel().getValue("srcid", selRows[0]);
                // The bare srcId string is the return data; Close only closes the form and passes
                // nothing back.
                this.getView().returnDataToParent(srcId);
                this.getView().close();
                break;
            case BTN_CLOSE:
                this.getView().close();
                break;
        }
    }
}
