/*
 * Fills a read-only list of form rule action types for the domain model type passed in by the
 * caller. afterCreateNewData reads the modeltype and metatype custom parameters and keeps the
 * action types whose metaType matches. getMatchServiceType then builds a bit mask from the element
 * types of the domain model. Each kept action whose service bits overlap the mask fills one entry
 * row with its id, name, description, trigger events and service scopes as text. Rows that are
 * left empty are then cleared.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.orm.util.CollectionUtils;

/**
 * @describe: 表单规则插件
 **/
public class RuleListPlugIn extends AbstractFormPlugin {

    /**
     * 插件标识
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /**
     * 规则类型modeltype
     */
    private static final String MODELTYPE = "modeltype";

    /**
     * 元数据类型metatype
     */
    private static final String METATYPE = "metatype";

    /**
     * 规则列表字段entryentity
     */
    private static final String ENTRYENTITY = "entryentity";

    /**
     * 规则列表字段number
     */
    private static final String NUMBER = "number";

    /**
     * 规则列表字段name
     */
    private static final String NAME = "name";

    /**
     * 规则列表字段desc
     */
    private static final String DESC = "desc";

    /**
     * 规则列表字段evt
     */
    private static final String EVT = "evt";

    /**
     * 规则列表字段servicetype
     */
    private static final String SERVICETYPE = "servicetype";

    /**
     * Runs once when new data is created, so the list is rebuilt every time the page opens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Both values come from the caller's show parameters. Only modeltype is required, and a
        // missing one shows an error and leaves the list empty.
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
        String metatype = (String) this.getView().getFormShowParameter().getCustomParam(METATYPE);
        if (null != modelType) {
            DomainModelType.getDomainModelType(modelType, true);
            // 1表单 2卡片控件 4报表控件 8列表控件
            int serviceType = this.getMatchServiceType(modelType);
            // 获取所有动作类型
            List<FormRuleActionType> ruleActionTypes = FormRuleActionTypeCache.getAllFormRuleActionTypes();
            // 匹配的动作类型
            List<FormRuleActionType> list = new ArrayList(16);
            // Filters by exact metaType equality, so a metatype of null matches nothing unless an
            // action also has a null metaType.
            for (FormRuleActionType formRuleActionType : ruleActionTypes) {
                if (formRuleActionType.getMetaType().equals(metatype)) {
                    list.add(formRuleActionType);
                }
            }
            // 动作类型转标准列表
            int count = this.getModel().getEntryRowCount(ENTRYENTITY);
            // Creates enough rows for every action that matched the metatype, before the
            // service-type filter runs. Rows that stay unused are removed later by clearNoDataRow.
            if (count < list.size()) {
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, list.size() - count);
            }
            // 默认顺序生成row
            int row = 0;
            // row counts only the actions written so far, so the actions that pass the filter fill
            // rows 0, 1, 2 and so on without gaps.
            for (FormRuleActionType op : list) {
                // 通过规则类型分类动作类型
                if ((serviceType & op.getServiceTypes()) == 0 ) {
                    // Skips actions with no service bit in common with the model. For example, a
                    // mask of 9 (form plus list) and an action with service types 2 (card only)
                    // gives 9 & 2 = 0, so that action is skipped.
                    continue;
                }
                this.getModel().setValue(NUMBER ,op.getId(), row);
                this.getModel().setValue(NAME ,op.getName(), row);
                this.getModel().setValue(DESC ,op.getDesc(), row);
                // 处理触发时机
                List<String> evtList = new ArrayList(3);
                // Each supported trigger adds one localized label, and the labels are joined with
                // "、". If none is supported, an empty string is written.
                if (op.isSupportItemAdded()) {
                    evtList.add(ResManager.loadKDString("创建", "RuleListPlugIn_0", BOS_DEVPORTAL_NEW_PLUGIN));
                }
                if (op.isSupportFieldChanged()) {
                    evtList.add(ResManager.loadKDString("值更新", "RuleListPlugIn_1", BOS_DEVPORTAL_NEW_PLUGIN));
                }
                if (op.isSupportInitialized()) {
                    evtList.add(ResManager.loadKDString("加载", "RuleListPlugIn_2", BOS_DEVPORTAL_NEW_PLUGIN));
                }
                this.getModel().setValue(EVT, CollectionUtils.isEmpty(evtList) ? "" : String.join("、", evtList), row);
                // 处理适用范围
                List<String> typeList = new ArrayList(4);
                // Decodes every scope bit of the action itself, not just the bits shared with the
                // model, so the scopes shown can include scopes the model lacks.
                if ((op.getServiceTypes() & 1) == 1) {
                    typeList.add(ResManager.loadKDString("表单", "RuleListPlugIn_3", BOS_DEVPORTAL_NEW_PLUGIN));
                }
                if ((op.getServiceTypes() & 2) == 2) {
                    typeList.add(ResManager.loadKDString("卡片控件", "RuleListPlugIn_4", BOS_DEVPORTAL_NEW_PLUGIN));
                }
                if ((op.getServiceTypes() & 4) == 4) {
                    typeList.add(ResManager.loadKDString("报表控件", "RuleListPlugIn_5", BOS_DEVPORTAL_NEW_PLUGIN));
                }
                if ((op.getServiceTypes() & 8) == 8) {
                    typeList.add(ResManager.loadKDString("列表控件", "RuleListPlugIn_6", BOS_DEVPORTAL_NEW_PLUGIN));
                }
                this.getModel().setValue(SERVICETYPE, CollectionUtils.isEmpty(typeList) ? "" : String.join("、", typeList), row);
                row++;
            }
            // 删除多余行
            this.getModel().clearNoDataRow();
        } else {
            // Shown when the caller did not pass modeltype.
            this.getView().showErrorNotification(ResManager.loadKDString("该页面需要传入modeltype。", "RuleListPlugIn_7", BOS_DEVPORTAL_NEW_PLUGIN));
        }

    }

    /**
     * 匹配服务类型
     *
     * @param entityType 领域模型类型
     * @return 服务类型位标志
     */
    private int getMatchServiceType(String entityType) {
        // The call with true is repeated here because afterCreateNewData does not keep the
        // looked-up result.
        DomainModelType domainModelType = DomainModelType.getDomainModelType(entityType, true);
        // Adds one bit for each scope: 1 form, 2 card control, 4 report control, 8 list control.
        // Each bit is added at most once, so the sum acts as a bitwise OR. For example, a model
        // with MainEntity and ListGridViewAp gives 1 + 8 = 9.
        int serviceType = 0;
        // 表单
        if (domainModelType.getElementTypes().containsKey("MainEntity")
                || domainModelType.getElementTypes().containsKey("FormAp")
                || domainModelType.getElementTypes().containsKey("ReportEntity")) {
            serviceType = serviceType + 1;
        }
        // 卡片控件
        if (domainModelType.getElementTypes().containsKey("CardRowPanelAp")
                || domainModelType.getElementTypes().containsKey("CardEntryRowAp")) {
            serviceType = serviceType + 2;
        }
        // 报表控件
        if (domainModelType.getElementTypes().containsKey("ReportListAp")
                && "ReportFormModel".equalsIgnoreCase(entityType)) {
            // The report bit also needs the entity type to equal "ReportFormModel", ignoring case.
            // Having the ReportListAp element type alone is not enough.
            serviceType = serviceType + 4;
        }
        // 列表控件
        if (domainModelType.getElementTypes().containsKey("ListGridViewAp")) {
            serviceType = serviceType + 8;
        }
        return serviceType;
    }

}
