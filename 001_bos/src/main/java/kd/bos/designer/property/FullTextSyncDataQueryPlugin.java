/*
 * Fills the sync-data view opened from the index list's viewdata operation. It reads the entity
 * number and field list passed as custom params, runs one full-text search, and adds an entry row
 * per hit whose fdata holds tab-separated key:value pairs. Any failure is rethrown as a business
 * exception asking the user to reset the index fields and initialize again.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;

/**
 * 同步数据查看
 *
 */
public class FullTextSyncDataQueryPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
        try {
            FullTextQuery fq =
                    FullTextFactory.getFullTextQuery();
            List<FTRowData> ftRowDatas = fq.search(entityNumber, (String) getView().getFormShowParameter().getCustomParam("selectFields"), null, 1, 5000);

            for (FTRowData ftRowData : ftRowDatas) {
                int index = getModel().createNewEntryRow("entryentity");
                StringBuilder sbData = new StringBuilder();
                for (String rowdDataKey : ftRowData.rowDataKeys()) {
                    // Example: a hit with keys id and name gives "id:1" and "name:x", each
                    // followed by three tabs.
                    sbData.append(String.format("%s:%s\t\t\t", rowdDataKey, ftRowData.get(rowdDataKey)));
                }
                getModel().setValue("fdata", sbData, index);
            }
        } catch (Exception ex) {
            throw new KDBizException(ex, BosErrorCode.fulltextException, ResManager.loadKDString("索引创建失败，请重新设置索引字段并初始化。", "FullTextSyncDataQueryPlugin_0", "bos-designer-plugin", new Object[0]));
        }
    }
}
