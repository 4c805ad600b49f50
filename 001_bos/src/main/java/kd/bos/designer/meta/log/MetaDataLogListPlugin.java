/*
 * Adds a cleanlog toolbar action to the metadata log list. After the user confirms with Yes, it
 * calls `MetadataLogService.cleanLog` and refreshes the list control, and the confirm text says
 * the most recent half year of records is kept.
 */
package kd.bos.designer.meta.log;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;

@SuppressWarnings({"checkstyle:MissingJavadocMethodCheck"})
public class MetaDataLogListPlugin extends AbstractListPlugin {

    private static final String CLEAN_LOG = "cleanlog";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Other toolbar keys are left to the base class, which has already been called.
        if (CLEAN_LOG.equals(key)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLEAN_LOG, this);
            this.getView().showConfirm(ResManager.loadKDString("将保留最近半年的记录，确认清理？",
                "MetaDataLogListPlugin_0", "bos-designer-plugin"), MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id is matched ignoring case, and only a Yes result runs the cleanup.
        if (StringUtils.equalsIgnoreCase(CLEAN_LOG,messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.cleanLog();

            // Refreshing reloads the rows so that records removed by the cleanup disappear from
            // the current page.
            BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.refresh();
        }
    }
}
