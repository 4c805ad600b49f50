/*
 * Maps a PageType value to the bos_formmeta model types shown on that tab. Each call copies the
 * constant lists into a new ArrayList, so callers may change the result without touching the
 * constants. The COMMON types go to the entity object and page tabs only when includeCommon is
 * true, and stand alone on the common tab.
 */
package kd.bos.newdevportal.app.my;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.devportal.bizobjext.PageType;

/**
 * 开发门户页签类型与元数据模型类型（bos_formmeta.modeltype）的对应关系
 */
public class DevportalModelTypes {

    /** 通用模型：是实体自身的缺省表单时算作业务对象，否则算作页面 */
    private static final List<String> COMMON = Arrays.asList("DynamicFormModel", "MobileFormModel");

    private static final List<String> ENTITY_OBJECT = Arrays.asList("BillFormModel", "BaseFormModel",
            "LogBillFormModel");

    private static final List<String> PAGE = Arrays.asList("MobUserGuideFormModel", "UserGuideFormModel",
            "WidgetFormModel", "CardModel");

    private static final List<String> REPORT = Arrays.asList("ReportFormModel", "ReportQueryListModel");

    private static final List<String> PARAMETER = Collections.singletonList("ParameterFormModel");

    private static final List<String> LAYOUT = Arrays.asList("MobileBillFormModel", "MobileListModel",
            "PrintModel", "BillListCardViewModel", "PCLayoutModel", "LayOutModel");

    private DevportalModelTypes() {
    }

    /**
     * 页签类型对应的模型类型（业务对象、页面含通用模型）
     *
     * @param pageType 页签类型，参考PageType
     * @return 新的可修改列表
     */
    public static List<String> getModelTypesByType(String pageType) {
        // Same as passing includeCommon as true.
        return getModelTypesByType(pageType, true);
    }

    /**
     * 页签类型对应的模型类型
     *
     * @param pageType      页签类型，参考PageType
     * @param includeCommon 业务对象、页面是否包含通用模型
     * @return 新的可修改列表，未知类型返回空列表
     */
    public static List<String> getModelTypesByType(String pageType, boolean includeCommon) {
        // A new list on each call. An unknown or null pageType matches no branch and returns it
        // empty.
        List<String> types = new ArrayList<>(10);
        // Order differs by tab. EntityObject with common yields BillFormModel, BaseFormModel,
        // LogBillFormModel, DynamicFormModel, MobileFormModel, while Page puts the common types
        // first.
        if (PageType.EntityObject.getValue().equals(pageType)) {
            types.addAll(ENTITY_OBJECT);
            if (includeCommon) {
                types.addAll(COMMON);
            }
        } else if (PageType.Page.getValue().equals(pageType)) {
            if (includeCommon) {
                types.addAll(COMMON);
            }
            types.addAll(PAGE);
        } else if (PageType.Report.getValue().equals(pageType)) {
            // The report, parameter, common and layout tabs ignore includeCommon.
            types.addAll(REPORT);
        } else if (PageType.Parameter.getValue().equals(pageType)) {
            types.addAll(PARAMETER);
        } else if (PageType.Common.getValue().equals(pageType)) {
            types.addAll(COMMON);
        } else if (PageType.LayOut.getValue().equals(pageType)) {
            types.addAll(LAYOUT);
        }
        return types;
    }
}
