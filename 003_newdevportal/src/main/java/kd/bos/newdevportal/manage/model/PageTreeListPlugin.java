/*
 * Specializes the model tree list for page models: seven form model types serve both as the query
 * filter and as the type labels, and the row type gains a client column. Its package-data consumer
 * replaces the base one. It labels type from modeltype, not from the inheritpath match that
 * convet2BindValue stores, and it derives client as mobile or PC.
 */
package kd.bos.newdevportal.manage.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 平台注册页面管理列表
 *
 */
public class PageTreeListPlugin extends AbstractModelTreeListPlugin {

    @Override
    protected Map<String, String> getTemplateInfo() {

        // Keys are modeltype values and values are the localized type labels. convet2BindValue
        // also matches these keys against the inheritpath tokens.
        Map<String, String> map = new HashMap<>();

        map.put("BaseFormModel", ResManager.loadKDString("基础资料", "PageTreeListPlugin_0", "bos-devportal-new-plugin"));
        map.put("BillFormModel", ResManager.loadKDString("单据", "PageTreeListPlugin_1", "bos-devportal-new-plugin"));
        map.put("DynamicFormModel", ResManager.loadKDString("动态表单", "PageTreeListPlugin_2", "bos-devportal-new-plugin"));
        map.put("MobUserGuideFormModel", ResManager.loadKDString("移动向导", "PageTreeListPlugin_3", "bos-devportal-new-plugin"));
        map.put("MobileBillFormModel", ResManager.loadKDString("移动单据", "PageTreeListPlugin_4", "bos-devportal-new-plugin"));
        map.put("MobileFormModel", ResManager.loadKDString("移动表单", "PageTreeListPlugin_5", "bos-devportal-new-plugin"));
        map.put("WidgetFormModel", ResManager.loadKDString("小部件", "PageTreeListPlugin_6", "bos-devportal-new-plugin"));

        return map;
    }

    /**
     * Only these three types count as mobile; any other value, null included, is shown as PC.
     */
    private boolean isMob(String modelType) {
        return "MobileBillFormModel".equals(modelType) ||
                "MobUserGuideFormModel".equals(modelType) ||
                "MobileFormModel".equals(modelType);
    }

    @Override
    protected List<QFilter> getModelDataFilter() {
        List<QFilter> filters = new ArrayList<>();
        // These types must stay the same as the keys of getTemplateInfo, or rows would pass the
        // filter with no type label.
        filters.add(new QFilter("modeltype", "in", new String[]{
                "BaseFormModel", "BillFormModel", "DynamicFormModel", "MobUserGuideFormModel", "MobileBillFormModel", "MobileFormModel", "WidgetFormModel"}));
        return filters;
    }

    @Override
    protected DynamicObjectType createQueryDataType() {
        DynamicObjectType type = super.createQueryDataType();
        // client is never filled in by convet2BindValue; its cell text is worked out only when the
        // consumer formats it.
        type.registerSimpleProperty(new DynamicSimpleProperty("client", String.class, null));
        return type;
    }

    @Override
    protected Consumer<PackageDataEvent> getPackageDataConsumer() {
        // Replaces the base consumer completely, so its modifytime and default branches are
        // repeated here alongside the added type and client cases.
        return t -> {
            Object src = t.getSource();
            if (!(src instanceof DynamicTextColumnDesc)) {
                return;
            }
            long userId = RequestContext.get().getCurrUserId();
            AbstractColumnDesc dytextcol = (AbstractColumnDesc) src;
            Object fmtValue = "";
            switch (dytextcol.getKey()) {
                case "modifytime":
                    Date date = t.getRowData().getDate("modifytime");
                    if (date != null) {
                        fmtValue = TimeServiceHelper.formatUserTime(date, userId);
                    }
                    break;
                case "type":
                    // The map is rebuilt on each call; an unknown modeltype yields null.
                    fmtValue = getTemplateInfo().get(t.getRowData().getString("modeltype"));
                    break;
                case "client":
                    String modelType = t.getRowData().getString("modeltype");
                    // For example, "MobileFormModel" shows the localized mobile label, and
                    // "BillFormModel" shows "PC".
                    fmtValue = isMob(modelType) ? ResManager.loadKDString("移动", "PageTreeListPlugin_7", "bos-devportal-new-plugin") : "PC";
                    break;
                default:
                    if (t.getRowData().getDataEntityType().getProperties().containsKey(dytextcol.getKey())) {
                        fmtValue = t.getRowData().get(dytextcol.getKey());
                    }
                    break;
            }
            t.setFormatValue(fmtValue);
        };
    }
}
