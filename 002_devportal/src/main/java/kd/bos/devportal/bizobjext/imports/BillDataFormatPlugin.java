/*
 * List plugin that changes only the displayed text of the modeltype column, showing a localized
 * "layout" label for rows whose id differs from their entity id.
 */
package kd.bos.devportal.bizobjext.imports;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.StringUtils;

public class BillDataFormatPlugin extends AbstractListPlugin {
    public static final String SYSTEM_TYPE = "bos-devportal-plugin";

    @Override
    public void packageData(PackageDataEvent e) {
        ColumnDesc desc = (ColumnDesc) e.getSource();
        // Other columns keep their default formatting.
        if(!"modeltype".equals(desc.getFieldKey())) return;
        DynamicObject rowData = e.getRowData();
        String fid = (String) rowData.get("id");
        String fentityid = (String) rowData.get("entityid");
        // The label applies only when id is non-empty and differs from entityid. A row with id "A"
        // and entityid "A" shows its stored model type; a row with id "B" and entityid "A" shows
        // the layout label.
        if(StringUtils.isNotEmpty(fid) && !fid.equals(fentityid)){
            e.setFormatValue(ResManager.loadKDString("布局", "BillDataFormatPlugin_0", SYSTEM_TYPE));
        }
    }
}
