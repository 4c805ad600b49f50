/*
 * Supplies the fixed catalogue of creation choices as static factory methods that build fresh
 * collections of string-keyed maps on every call. The catalogue covers templates grouped by kind,
 * creation entrances and layout types, with labels and descriptions loaded through
 * ResManager.loadKDString. Template sets keep the same five keys per map and use LinkedHashSet, so
 * the insertion order written here is the iteration order callers see. getImageKeyAndDesc is a
 * companion lookup from template id, or a localized label for blank templates, to a larger image
 * path and description. Nothing is cached or shared, so every call builds new mutable objects.
 */
package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description : 获取指定类型关联模板
 */
public class GetPageTemplatePlugin {

    /**
     * Map key for the identifier. In template maps it holds a template id such as bos_basetpl, the
     * BLANK_PAGE marker or an empty string. In getLayoutTypeInfos it holds "1" or "2" instead.
     */
    private static final String ID = "id";
    /**
     * Map key whose value depends on the method. Template and entrance maps store a localized
     * display label under it, but getLayoutTypeInfos stores the fixed literal "form", so a reader
     * of this key cannot treat every map the same way.
     */
    private static final String TYPE = "type";
    /**
     * Map key for the small icon path. Template maps use paths under /icons ending 32_32, while
     * entrance maps use paths under /images.
     */
    private static final String VECTOR_AP = "vectorap";
    /**
     * Map key for the localized description in template and entrance maps. getLayoutTypeInfos
     * writes its description under the separate literal key "description" instead.
     */
    private static final String DESCRIBE = "describe";
    /**
     * Map key for the model type string. Within a template method every entry shares one value,
     * except in getParameterTplType, where a suffix after ParameterFormModel_ separates the
     * parameter levels.
     */
    private static final String MODEL_TYPE = "modelType";
    /**
     * ID value used only by the blank base-data and blank bill templates. The blank card, blank PC
     * page and blank mobile page use an empty string instead, so a test against this marker
     * recognises just the first two as blank.
     */
    private static final String BLANK_PAGE = "blankPage";
    /**
     * Resource project passed as the third argument to every loadKDString call in this class.
     * Changing it moves all labels and descriptions to another resource project at once.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    /**
     * Builds the seven base-data templates in iteration order: group with org, group, org,
     * standard, tree with org, tree, then blank. Each call creates new maps and calls loadKDString
     * afresh, so a caller may modify the returned set or its maps without affecting any later
     * call.
     */
    static Set<Map<String, Object>> getBaseDataTplType() {
        // LinkedHashSet keeps insertion order. HashMap equality is by content, so two entries with
        // identical keys and values would collapse into one, and changing a map after it has been
        // added breaks its lookup inside the set.
        Set<Map<String, Object>> set = new LinkedHashSet<>(7);

        // Every template map receives the same five puts: icon, label, description, id and model
        // type. A consumer can therefore read all five keys from any entry of any template method.
        Map<String, Object> baseGroupOrgTpl = new HashMap<>(5);
        baseGroupOrgTpl.put(VECTOR_AP, "/icons/pc/other/pc_fzdzzdjczl_32_32.png");
        baseGroupOrgTpl.put(TYPE, ResManager.loadKDString("分组带组织的基础资料",
                "GetPageTemplatePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupOrgTpl.put(DESCRIBE, ResManager.loadKDString("除标准基础资料模型预置字段外，还预置了分组字段等字段，组别间存在上下级关系，同时也预置了组织字段，使得数据可按组织进行管控。",
                "GetPageTemplatePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
        // This id is also a key in getImageKeyAndDesc, where it selects the large preview image
        // and description. Renaming it here without renaming it there leaves the preview lookup
        // without a match.
        baseGroupOrgTpl.put(ID, "bos_basegrouporgtpl");
        // All seven base-data entries share this model type, so entries in this set differ only by
        // id, label, description and icon.
        baseGroupOrgTpl.put(MODEL_TYPE, "BaseFormModel");
        set.add(baseGroupOrgTpl);

        Map<String, Object> baseGroupTpl = new HashMap<>(5);
        baseGroupTpl.put(VECTOR_AP, "/icons/pc/other/pc_fzjczl_32_32.png");
        baseGroupTpl.put(TYPE, ResManager.loadKDString("分组基础资料",
                "GetPageTemplatePlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupTpl.put(DESCRIBE, ResManager.loadKDString("除标准基础资料模型预置字段外，还预置了分组字段等字段，组别间存在上下级关系。",
                "GetPageTemplatePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupTpl.put(ID, "bos_basegrouptpl");
        baseGroupTpl.put(MODEL_TYPE, "BaseFormModel");
        set.add(baseGroupTpl);

        Map<String, Object> baseOrgTpl = new HashMap<>(5);
        baseOrgTpl.put(VECTOR_AP, "/icons/pc/other/pc_dzzdjczz_32_32.png");
        baseOrgTpl.put(TYPE, ResManager.loadKDString("带组织的基础资料",
                "GetPageTemplatePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
        baseOrgTpl.put(DESCRIBE, ResManager.loadKDString("除标准基础资料模型预置字段外，还预置了多个组织字段，使得数据可按组织进行管控。",
                "GetPageTemplatePlugin_5", BOS_DEVPORTAL_NEW_PLUGIN));
        baseOrgTpl.put(ID, "bos_baseorgtpl");
        baseOrgTpl.put(MODEL_TYPE, "BaseFormModel");
        set.add(baseOrgTpl);

        Map<String, Object> baseTpl = new HashMap<>(5);
        baseTpl.put(VECTOR_AP, "/icons/pc/other/pc_bzjczl_32_32.png");
        baseTpl.put(TYPE, ResManager.loadKDString("标准基础资料",
                "GetPageTemplatePlugin_6", BOS_DEVPORTAL_NEW_PLUGIN));
        baseTpl.put(DESCRIBE, ResManager.loadKDString("提供标准基础资料模型预置字段，包括编码、名称、状态、创建人、内码、使用状态等字段。",
                "GetPageTemplatePlugin_7", BOS_DEVPORTAL_NEW_PLUGIN));
        baseTpl.put(ID, "bos_basetpl");
        baseTpl.put(MODEL_TYPE, "BaseFormModel");
        set.add(baseTpl);

        Map<String, Object> baseTreeOrgTpl = new HashMap<>(5);
        baseTreeOrgTpl.put(VECTOR_AP, "/icons/pc/other/pc_sxdzzdjczl_32_32.png");
        baseTreeOrgTpl.put(TYPE, ResManager.loadKDString("树形带组织的基础资料",
                "GetPageTemplatePlugin_8", BOS_DEVPORTAL_NEW_PLUGIN));
        baseTreeOrgTpl.put(DESCRIBE, ResManager.loadKDString("除标准基础资料模型预置字段外，还预置了上级、次级、是否叶子节点等树形结构必备字段，使得数据间存在上下级关系，同时也预置了组织字段，使得数据可按组织进行管控。",
                "GetPageTemplatePlugin_9", BOS_DEVPORTAL_NEW_PLUGIN));
        baseTreeOrgTpl.put(ID, "bos_basetreeorgtpl");
        baseTreeOrgTpl.put(MODEL_TYPE, "BaseFormModel");
        set.add(baseTreeOrgTpl);

        Map<String, Object> baseTreeTpl = new HashMap<>(5);
        baseTreeTpl.put(VECTOR_AP, "/icons/pc/other/pc_sxjczl_32_32.png");
        baseTreeTpl.put(TYPE, ResManager.loadKDString("树形基础资料",
                "GetPageTemplatePlugin_10", BOS_DEVPORTAL_NEW_PLUGIN));
        baseTreeTpl.put(DESCRIBE, ResManager.loadKDString("除标准基础资料模型预置字段外，还预置了上级、次级、是否叶子节点等树形结构必备字段，使得数据间存在上下级关系。",
                "GetPageTemplatePlugin_11", BOS_DEVPORTAL_NEW_PLUGIN));
        baseTreeTpl.put(ID, "bos_basetreetpl");
        baseTreeTpl.put(MODEL_TYPE, "BaseFormModel");
        set.add(baseTreeTpl);

        // Added last, so it is the final element when the set is iterated.
        Map<String, Object> blankPage = new HashMap<>(5);
        blankPage.put(VECTOR_AP, "/icons/pc/other/pc_kbjczl_32_32.png");
        blankPage.put(TYPE, ResManager.loadKDString("空白基础资料",
                "GetPageTemplatePlugin_12", BOS_DEVPORTAL_NEW_PLUGIN));
        blankPage.put(DESCRIBE, ResManager.loadKDString("无预置字段，数据能作为企业的基础资料被其他对象引用。",
                "GetPageTemplatePlugin_13", BOS_DEVPORTAL_NEW_PLUGIN));
        // BLANK_PAGE is not a key in getImageKeyAndDesc. That map files the blank base-data
        // preview under the localized text of resource GetPageTemplatePlugin_98, whose default
        // literal equals this entry's label loaded under GetPageTemplatePlugin_12. A lookup by
        // TYPE therefore matches only while both resources yield the same text.
        blankPage.put(ID, BLANK_PAGE);
        blankPage.put(MODEL_TYPE, "BaseFormModel");
        set.add(blankPage);

        return set;
    }

    /**
     * Builds the three bill templates: bill with org, standard bill and blank bill, all with model
     * type BillFormModel. The ordering and equality rules are those described for
     * getBaseDataTplType.
     */
    static Set<Map<String, Object>> getBillTplType() {
        Set<Map<String, Object>> set = new LinkedHashSet<>(3);

        Map<String, Object> billOrgTpl = new HashMap<>(5);
        billOrgTpl.put(VECTOR_AP, "/icons/pc/other/pc_dzzdj_32_32.png");
        billOrgTpl.put(TYPE, ResManager.loadKDString("带组织单据",
                "GetPageTemplatePlugin_14", BOS_DEVPORTAL_NEW_PLUGIN));
        billOrgTpl.put(DESCRIBE, ResManager.loadKDString("除了标准单据模型预置字段外，还预置组织字段，同时将其设置为主业务组织，使得数据可按组织进行管控。",
                "GetPageTemplatePlugin_15", BOS_DEVPORTAL_NEW_PLUGIN));
        billOrgTpl.put(ID, "bos_billorgtpl");
        billOrgTpl.put(MODEL_TYPE, "BillFormModel");
        set.add(billOrgTpl);

        Map<String, Object> billTpl = new HashMap<>(5);
        billTpl.put(VECTOR_AP, "/icons/pc/other/pc_bzdj_32_32.png");
        billTpl.put(TYPE, ResManager.loadKDString("标准单据",
                "GetPageTemplatePlugin_16", BOS_DEVPORTAL_NEW_PLUGIN));
        // This description (resource _17) is worded differently from the preview description for
        // bos_billtpl in getImageKeyAndDesc (resource _100). The two texts are kept separately, so
        // editing one leaves the other unchanged.
        billTpl.put(DESCRIBE, ResManager.loadKDString("标准单据模型预置字段包括：单据编码、单据状态、创建人、审核人、分录附件等。",
                "GetPageTemplatePlugin_17", BOS_DEVPORTAL_NEW_PLUGIN));
        billTpl.put(ID, "bos_billtpl");
        billTpl.put(MODEL_TYPE, "BillFormModel");
        set.add(billTpl);

        Map<String, Object> blankPage = new HashMap<>(5);
        blankPage.put(VECTOR_AP, "/icons/pc/other/pc_kbdj_32_32.png");
        blankPage.put(TYPE, ResManager.loadKDString("空白单据",
                "GetPageTemplatePlugin_18", BOS_DEVPORTAL_NEW_PLUGIN));
        blankPage.put(DESCRIBE, ResManager.loadKDString("无预置字段，适用完全自定义的开发。",
                "GetPageTemplatePlugin_19", BOS_DEVPORTAL_NEW_PLUGIN));
        // Same BLANK_PAGE id as the blank base-data entry. The two sit in different sets and are
        // told apart by MODEL_TYPE and label.
        blankPage.put(ID, BLANK_PAGE);
        blankPage.put(MODEL_TYPE, "BillFormModel");
        set.add(blankPage);

        return set;
    }

    /**
     * Builds the seven parameter templates, none of them blank. Unlike the other template methods,
     * each entry has its own model type, ParameterFormModel_ followed by a level suffix
     * (application, bill, billtype, cloud, listoption, orgoption, option). Code that branches on
     * model type for parameters therefore meets seven distinct values here.
     */
    static Set<Map<String, Object>> getParameterTplType() {
        Set<Map<String, Object>> set = new LinkedHashSet<>(7);

        Map<String, Object> appParameterTpl = new HashMap<>(5);
        appParameterTpl.put(VECTOR_AP, "/icons/pc/other/pc_yycs_32_32.png");
        appParameterTpl.put(TYPE, ResManager.loadKDString("应用参数",
                "GetPageTemplatePlugin_20", BOS_DEVPORTAL_NEW_PLUGIN));
        appParameterTpl.put(DESCRIBE, ResManager.loadKDString("提供ERP应用级别的参数预置模板，支持集团管控。",
                "GetPageTemplatePlugin_21", BOS_DEVPORTAL_NEW_PLUGIN));
        appParameterTpl.put(ID, "bos_appparametertpl");
        appParameterTpl.put(MODEL_TYPE, "ParameterFormModel_application");
        set.add(appParameterTpl);

        Map<String, Object> billParameterTpl = new HashMap<>(5);
        billParameterTpl.put(VECTOR_AP, "/icons/pc/other/pc_djcs_32_32.png");
        billParameterTpl.put(TYPE, ResManager.loadKDString("单据参数",
                "GetPageTemplatePlugin_22", BOS_DEVPORTAL_NEW_PLUGIN));
        billParameterTpl.put(DESCRIBE, ResManager.loadKDString("提供ERP单据级别的参数预置模板。",
                "GetPageTemplatePlugin_23", BOS_DEVPORTAL_NEW_PLUGIN));
        billParameterTpl.put(ID, "bos_billparametertpl");
        // The model type suffix and the id share the word bill but are written independently.
        // Changing one does not change the other.
        billParameterTpl.put(MODEL_TYPE, "ParameterFormModel_bill");
        set.add(billParameterTpl);

        Map<String, Object> billTypeParameterTpl = new HashMap<>(5);
        billTypeParameterTpl.put(VECTOR_AP, "/icons/pc/other/pc_djlxcs_32_32.png");
        billTypeParameterTpl.put(TYPE, ResManager.loadKDString("单据类型参数",
                "GetPageTemplatePlugin_24", BOS_DEVPORTAL_NEW_PLUGIN));
        billTypeParameterTpl.put(DESCRIBE, ResManager.loadKDString("提供ERP单据类型级别的参数预置模板。",
                "GetPageTemplatePlugin_25", BOS_DEVPORTAL_NEW_PLUGIN));
        billTypeParameterTpl.put(ID, "bos_billtypeparametertpl");
        billTypeParameterTpl.put(MODEL_TYPE, "ParameterFormModel_billtype");
        set.add(billTypeParameterTpl);

        Map<String, Object> cloudParameterTpl = new HashMap<>(5);
        cloudParameterTpl.put(VECTOR_AP, "/icons/pc/other/pc_ycpcs_32_32.png");
        cloudParameterTpl.put(TYPE, ResManager.loadKDString("云产品参数",
                "GetPageTemplatePlugin_26", BOS_DEVPORTAL_NEW_PLUGIN));
        cloudParameterTpl.put(DESCRIBE, ResManager.loadKDString("提供ERP云级别的参数预置模板，支持集团管控。",
                "GetPageTemplatePlugin_27", BOS_DEVPORTAL_NEW_PLUGIN));
        cloudParameterTpl.put(ID, "bos_cloudparametertpl");
        cloudParameterTpl.put(MODEL_TYPE, "ParameterFormModel_cloud");
        set.add(cloudParameterTpl);

        Map<String, Object> listParameterTpl = new HashMap<>(5);
        listParameterTpl.put(VECTOR_AP, "/icons/pc/other/pc_lbxxcs_32_32.png");
        listParameterTpl.put(TYPE, ResManager.loadKDString("列表选项参数",
                "GetPageTemplatePlugin_28", BOS_DEVPORTAL_NEW_PLUGIN));
        listParameterTpl.put(DESCRIBE, ResManager.loadKDString("提供ERP列表选项级别的参数预置模板。",
                "GetPageTemplatePlugin_29", BOS_DEVPORTAL_NEW_PLUGIN));
        listParameterTpl.put(ID, "bos_listoptiontpl");
        listParameterTpl.put(MODEL_TYPE, "ParameterFormModel_listoption");
        set.add(listParameterTpl);

        Map<String, Object> orgParameterTpl = new HashMap<>(5);
        orgParameterTpl.put(VECTOR_AP, "/icons/pc/other/pc_yhzzcs_32_32.png");
        orgParameterTpl.put(TYPE, ResManager.loadKDString("用户组织参数",
                "GetPageTemplatePlugin_30", BOS_DEVPORTAL_NEW_PLUGIN));
        orgParameterTpl.put(DESCRIBE, ResManager.loadKDString("提供ERP用户组织级别的参数预置模板。",
                "GetPageTemplatePlugin_31", BOS_DEVPORTAL_NEW_PLUGIN));
        orgParameterTpl.put(ID, "bos_orgoptiontpl");
        // The org-option id pairs with suffix orgoption, but the user-option entry below pairs id
        // bos_useroptiontpl with suffix option. Neither the id nor the suffix can be derived from
        // the other by a fixed rule.
        orgParameterTpl.put(MODEL_TYPE, "ParameterFormModel_orgoption");
        set.add(orgParameterTpl);

        Map<String, Object> userParameterPage = new HashMap<>(5);
        userParameterPage.put(VECTOR_AP, "/icons/pc/other/pc_yhxxcs_32_32.png");
        userParameterPage.put(TYPE, ResManager.loadKDString("用户选项参数",
                "GetPageTemplatePlugin_32", BOS_DEVPORTAL_NEW_PLUGIN));
        userParameterPage.put(DESCRIBE, ResManager.loadKDString("提供ERP用户选项级别的参数预置模板。",
                "GetPageTemplatePlugin_33", BOS_DEVPORTAL_NEW_PLUGIN));
        userParameterPage.put(ID, "bos_useroptiontpl");
        userParameterPage.put(MODEL_TYPE, "ParameterFormModel_option");
        set.add(userParameterPage);

        return set;
    }

    /**
     * Builds the four report templates in order: common-filter report, grouped report, light
     * analysis report and ordinary report, all with model type ReportFormModel. Every entry has a
     * real id, so each one has a preview entry in getImageKeyAndDesc.
     */
    static Set<Map<String, Object>> getReportTplType() {
        Set<Map<String, Object>> set = new LinkedHashSet<>(7);

        Map<String, Object> selectTpl = new HashMap<>(5);
        selectTpl.put(VECTOR_AP, "/icons/pc/other/pc_tycxmx_32_32.png");
        selectTpl.put(TYPE, ResManager.loadKDString("通用查询报表",
                "GetPageTemplatePlugin_34", BOS_DEVPORTAL_NEW_PLUGIN));
        selectTpl.put(DESCRIBE, ResManager.loadKDString("预置通用过滤控件（支持常用条件和方案查询），在打开/预览页面的时会自动加载数据，适用于用户查询范围较固定，不需要用户频繁修改查询维度的报表。典型页面：借还款查询、发票查询、核算维度与科目组合表。",
                "GetPageTemplatePlugin_35", BOS_DEVPORTAL_NEW_PLUGIN));
        selectTpl.put(ID, "bos_commfilterrpttpl");
        selectTpl.put(MODEL_TYPE, "ReportFormModel");
        set.add(selectTpl);

        Map<String, Object> orgTpl = new HashMap<>(5);
        orgTpl.put(VECTOR_AP, "/icons/pc/other/pc_fzbb_32_32.png");
        orgTpl.put(TYPE, ResManager.loadKDString("分组报表",
                "GetPageTemplatePlugin_36", BOS_DEVPORTAL_NEW_PLUGIN));
        orgTpl.put(DESCRIBE, ResManager.loadKDString("继承于报表模板，预置左树右表型列表视图，适用于有层级关系的报表。典型页面：辅助总账。",
                "GetPageTemplatePlugin_37", BOS_DEVPORTAL_NEW_PLUGIN));
        orgTpl.put(ID, "bos_grouprpttpl");
        orgTpl.put(MODEL_TYPE, "ReportFormModel");
        set.add(orgTpl);

        Map<String, Object> qingTpl = new HashMap<>(5);
        qingTpl.put(VECTOR_AP, "/icons/pc/other/pc_qfxbb_32_32.png");
        qingTpl.put(TYPE, ResManager.loadKDString("轻分析报表",
                "GetPageTemplatePlugin_38", BOS_DEVPORTAL_NEW_PLUGIN));
        qingTpl.put(DESCRIBE, ResManager.loadKDString("继承于报表模板，预置轻分析控件，适用于图形化的数据分析报表。典型页面：多维数据分析表。",
                "GetPageTemplatePlugin_39", BOS_DEVPORTAL_NEW_PLUGIN));
        qingTpl.put(ID, "bos_rptqingtpl");
        qingTpl.put(MODEL_TYPE, "ReportFormModel");
        set.add(qingTpl);

        Map<String, Object> commonTpl = new HashMap<>(5);
        commonTpl.put(VECTOR_AP, "/icons/pc/other/pc_ptbb_32_32.png");
        commonTpl.put(TYPE, ResManager.loadKDString("普通报表",
                "GetPageTemplatePlugin_40", BOS_DEVPORTAL_NEW_PLUGIN));
        commonTpl.put(DESCRIBE, ResManager.loadKDString("平台最基础的报表模板，预置平铺型过滤控件，在打开/预览页面的时需点击“查询”按钮才会加载数据，适用用户查询范围较多变，需要用户手动设置查询维度的报表。典型页面：科目余额表、物料收发明细表、即时库存查询。",
                "GetPageTemplatePlugin_41", BOS_DEVPORTAL_NEW_PLUGIN));
        commonTpl.put(ID, "bos_rpttpl");
        commonTpl.put(MODEL_TYPE, "ReportFormModel");
        set.add(commonTpl);

        return set;
    }

    /**
     * Builds two card templates with model type WidgetFormModel: the preset card
     * bos_card_template_new and a blank card. The local variable names are reused from
     * getBaseDataTplType and do not describe these entries.
     */
    static Set<Map<String, Object>> getCardTplType() {
        Set<Map<String, Object>> set = new LinkedHashSet<>(3);

        Map<String, Object> baseGroupOrgTpl = new HashMap<>(5);
        baseGroupOrgTpl.put(VECTOR_AP, "/icons/pc/other/pc_kp_32_32.png");
        baseGroupOrgTpl.put(TYPE, ResManager.loadKDString("卡片",
                "GetPageTemplatePlugin_42", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupOrgTpl.put(DESCRIBE, ResManager.loadKDString("系统预置标准的标准表单布局模板，支持设置不同的界面配置，以供在不同场景下调用，需要与实体进行绑定，可通过实体生成默认的表单布局。",
                "GetPageTemplatePlugin_43", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupOrgTpl.put(ID, "bos_card_template_new");
        baseGroupOrgTpl.put(MODEL_TYPE, "WidgetFormModel");
        set.add(baseGroupOrgTpl);

        Map<String, Object> baseGroupTpl = new HashMap<>(5);
        baseGroupTpl.put(VECTOR_AP, "/icons/pc/other/pc_kbkp_32_32.png");
        baseGroupTpl.put(TYPE, ResManager.loadKDString("空白卡片",
                "GetPageTemplatePlugin_44", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupTpl.put(DESCRIBE, ResManager.loadKDString("空白卡片页面，无预置内容，功能大多使用插件实现。",
                "GetPageTemplatePlugin_45", BOS_DEVPORTAL_NEW_PLUGIN));
        // The blank card uses an empty string as its id, not BLANK_PAGE. Its preview in
        // getImageKeyAndDesc is keyed by the localized text of resource GetPageTemplatePlugin_44,
        // the same resource as this entry's TYPE, so a lookup by TYPE finds it whatever text that
        // resource yields.
        baseGroupTpl.put(ID, "");
        baseGroupTpl.put(MODEL_TYPE, "WidgetFormModel");
        set.add(baseGroupTpl);
        return set;
    }

    /**
     * Builds six PC dynamic-form templates with model type DynamicFormModel: two dialog sizes, app
     * home grid, grid container, wizard and a blank page. Per their descriptions, the two dialogs
     * both have height 430 and differ only in width, 780 versus 460.
     */
    static Set<Map<String, Object>> getDynamicFormPCTplType() {
        Set<Map<String, Object>> set = new LinkedHashSet<>(7);

        Map<String, Object> baseGroupOrgTpl = new HashMap<>(5);
        baseGroupOrgTpl.put(VECTOR_AP, "/icons/pc/other/pc_nrtc_32_32.png");
        baseGroupOrgTpl.put(TYPE, ResManager.loadKDString("内容弹窗",
                "GetPageTemplatePlugin_48", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupOrgTpl.put(DESCRIBE, ResManager.loadKDString("内容弹窗以弹出窗的形式跟用户进行页面交互，适用于有聚合信息需要更加直观的查看或录入的情况，本模板宽度780、高度430。",
                "GetPageTemplatePlugin_49", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupOrgTpl.put(ID, "bos_dialogtpl");
        baseGroupOrgTpl.put(MODEL_TYPE, "DynamicFormModel");
        set.add(baseGroupOrgTpl);

        Map<String, Object> baseGroupTpl = new HashMap<>(5);
        baseGroupTpl.put(VECTOR_AP, "/icons/pc/other/pc_nrtcz_32_32.png");
        baseGroupTpl.put(TYPE, ResManager.loadKDString("内容弹窗（中）",
                "GetPageTemplatePlugin_50", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupTpl.put(DESCRIBE, ResManager.loadKDString("内容弹窗以弹出窗的形式跟用户进行页面交互，适用于有聚合信息需要更加直观的查看或录入的情况，本模板宽度460、高度430。",
                "GetPageTemplatePlugin_51", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupTpl.put(ID, "bos_dialogtpl_middle");
        baseGroupTpl.put(MODEL_TYPE, "DynamicFormModel");
        set.add(baseGroupTpl);

        Map<String, Object> baseOrgTpl = new HashMap<>(5);
        baseOrgTpl.put(VECTOR_AP, "/icons/pc/other/pc_yysysg_32_32.png");
        baseOrgTpl.put(TYPE, ResManager.loadKDString("应用首页-栅格",
                "GetPageTemplatePlugin_52", BOS_DEVPORTAL_NEW_PLUGIN));
        baseOrgTpl.put(DESCRIBE, ResManager.loadKDString("应用首页页面，预置标准菜单与首页布局，预置栅格布局，可快速自定义卡片式首页，页面布局能自适应不同的屏幕尺寸。备注：创建应用时会自动生成一个应用首页页面。",
                "GetPageTemplatePlugin_53", BOS_DEVPORTAL_NEW_PLUGIN));
        baseOrgTpl.put(ID, "bos_portal_apphome_grid");
        baseOrgTpl.put(MODEL_TYPE, "DynamicFormModel");
        set.add(baseOrgTpl);

        Map<String, Object> baseTpl = new HashMap<>(5);
        baseTpl.put(VECTOR_AP, "/icons/pc/other/pc_mh_32_32.png");
        baseTpl.put(TYPE, ResManager.loadKDString("门户",
                "GetPageTemplatePlugin_54", BOS_DEVPORTAL_NEW_PLUGIN));
        baseTpl.put(DESCRIBE, ResManager.loadKDString("预置栅格容器的动态表单页面，可快速自定义卡片式页面，页面布局能自适应不同的屏幕尺寸，常用于卡片式的页面设计。",
                "GetPageTemplatePlugin_55", BOS_DEVPORTAL_NEW_PLUGIN));
        baseTpl.put(ID, "bos_portal_gridcontainer");
        baseTpl.put(MODEL_TYPE, "DynamicFormModel");
        set.add(baseTpl);

        Map<String, Object> baseTreeOrgTpl = new HashMap<>(5);
        baseTreeOrgTpl.put(VECTOR_AP, "/icons/pc/other/pc_xd_32_32.png");
        baseTreeOrgTpl.put(TYPE, ResManager.loadKDString("向导",
                "GetPageTemplatePlugin_56", BOS_DEVPORTAL_NEW_PLUGIN));
        baseTreeOrgTpl.put(DESCRIBE, ResManager.loadKDString("预置步骤条的动态表单页面。当用户需要分步处理大量复杂的录入进程时，需要呈现明确的步骤关系，就需要使用向导式录入。",
                "GetPageTemplatePlugin_57", BOS_DEVPORTAL_NEW_PLUGIN));
        baseTreeOrgTpl.put(ID, "bos_wizardtpl");
        baseTreeOrgTpl.put(MODEL_TYPE, "DynamicFormModel");
        set.add(baseTreeOrgTpl);

        Map<String, Object> baseTreeTpl = new HashMap<>(5);
        // This icon path is identical to the mobile blank page icon in
        // getDynamicFormMobileTplType.
        baseTreeTpl.put(VECTOR_AP, "/icons/pc/other/pc_kbym_32_32.png");
        baseTreeTpl.put(TYPE, ResManager.loadKDString("空白页面",
                "GetPageTemplatePlugin_58", BOS_DEVPORTAL_NEW_PLUGIN));
        baseTreeTpl.put(DESCRIBE, ResManager.loadKDString("空白页面，无预置内容，功能大多使用插件实现。",
                "GetPageTemplatePlugin_59", BOS_DEVPORTAL_NEW_PLUGIN));
        // Empty id, as with the blank card. Its preview key in getImageKeyAndDesc comes from
        // resource _121, whose default text carries a _pc suffix absent from this label (resource
        // _58). A lookup using TYPE alone therefore does not reach that entry.
        baseTreeTpl.put(ID, "");
        baseTreeTpl.put(MODEL_TYPE, "DynamicFormModel");
        set.add(baseTreeTpl);

        return set;
    }

    /**
     * Builds four mobile templates with model type MobileFormModel: general entry form, personal
     * info, reimbursement application and a blank page.
     */
    static Set<Map<String, Object>> getDynamicFormMobileTplType() {
        Set<Map<String, Object>> set = new LinkedHashSet<>(5);

        Map<String, Object> baseGroupOrgTpl = new HashMap<>(5);
        baseGroupOrgTpl.put(VECTOR_AP, "/icons/pc/other/pc_tylr_32_32.png");
        baseGroupOrgTpl.put(TYPE, ResManager.loadKDString("通用录入模板",
                "GetPageTemplatePlugin_60", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupOrgTpl.put(DESCRIBE, ResManager.loadKDString("预置常用字段：单据类型、信息选择、修改日期等；预置常用操作：提交，功能大多使用插件实现。",
                "GetPageTemplatePlugin_61", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupOrgTpl.put(ID, "bos_mobiletpl");
        baseGroupOrgTpl.put(MODEL_TYPE, "MobileFormModel");
        set.add(baseGroupOrgTpl);

        Map<String, Object> baseGroupTpl = new HashMap<>(5);
        baseGroupTpl.put(VECTOR_AP, "/icons/pc/other/pc_grxx_32_32.png");
        baseGroupTpl.put(TYPE, ResManager.loadKDString("个人信息模板",
                "GetPageTemplatePlugin_62", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupTpl.put(DESCRIBE, ResManager.loadKDString("预置常用字段：姓名、籍贯、生日、证件号码、联系方式、联系地址、部门、职位等；预置常用操作：提交，功能大多使用插件实现。",
                "GetPageTemplatePlugin_63", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupTpl.put(ID, "bos_personalinfotpl");
        baseGroupTpl.put(MODEL_TYPE, "MobileFormModel");
        set.add(baseGroupTpl);

        Map<String, Object> baseOrgTpl = new HashMap<>(5);
        baseOrgTpl.put(VECTOR_AP, "/icons/pc/other/pc_bxsqd_32_32.png");
        baseOrgTpl.put(TYPE, ResManager.loadKDString("报销申请模板",
                "GetPageTemplatePlugin_64", BOS_DEVPORTAL_NEW_PLUGIN));
        baseOrgTpl.put(DESCRIBE, ResManager.loadKDString("预置常用字段：费用项目、差旅费类型、金额、发票类型、税率、税额、费用承担部门等，预置常用操作：提交，功能大多使用插件实现。",
                "GetPageTemplatePlugin_65", BOS_DEVPORTAL_NEW_PLUGIN));
        baseOrgTpl.put(ID, "bos_reimbursetpl");
        baseOrgTpl.put(MODEL_TYPE, "MobileFormModel");
        set.add(baseOrgTpl);

        Map<String, Object> baseTpl = new HashMap<>(5);
        baseTpl.put(VECTOR_AP, "/icons/pc/other/pc_kbym_32_32.png");
        baseTpl.put(TYPE, ResManager.loadKDString("空白页面",
                "GetPageTemplatePlugin_66", BOS_DEVPORTAL_NEW_PLUGIN));
        baseTpl.put(DESCRIBE, ResManager.loadKDString("空白页面无预置布局，功能大多使用插件实现。",
                "GetPageTemplatePlugin_67", BOS_DEVPORTAL_NEW_PLUGIN));
        // Empty id again. The preview is keyed by the _mobile-suffixed text of resource _126,
        // separate from the PC blank page even though both labels default to the same text.
        baseTpl.put(ID, "");
        baseTpl.put(MODEL_TYPE, "MobileFormModel");
        set.add(baseTpl);

        return set;
    }

    /**
     * Builds a set holding only the general log model template, model type LogBillFormModel. It is
     * still a LinkedHashSet, so callers iterate it like the other template sets.
     */
    static Set<Map<String, Object>> getLogModelTplType() {
        Set<Map<String, Object>> set = new LinkedHashSet<>(1);

        Map<String, Object> baseGroupOrgTpl = new HashMap<>(5);
        baseGroupOrgTpl.put(VECTOR_AP, "/icons/pc/other/pc_tyrzmx_32_32.png");
        baseGroupOrgTpl.put(TYPE, ResManager.loadKDString("通用日志模型",
                "GetPageTemplatePlugin_70", BOS_DEVPORTAL_NEW_PLUGIN));
        // This description (resource _71) ends earlier than the preview description for
        // bos_logbilltpl in getImageKeyAndDesc (resource _127), which continues with the list
        // field note. The two are independent texts.
        baseGroupOrgTpl.put(DESCRIBE, ResManager.loadKDString("日志表单模板内置常用的日志字段，包括操作人，操作名称，操作描述和操作时间；并自带表单、列表框架逻辑。适用于常用日志的快速开发，以及个性化日志表单",
                "GetPageTemplatePlugin_71", BOS_DEVPORTAL_NEW_PLUGIN));
        baseGroupOrgTpl.put(ID, "bos_logbilltpl");
        baseGroupOrgTpl.put(MODEL_TYPE, "LogBillFormModel");
        set.add(baseGroupOrgTpl);

        return set;
    }

    /**
     * Builds the creation-entrance choices for business objects: system template, business
     * template, inheriting an existing business object and smart recognition. Entrance maps carry
     * only icon, label and description, with no ID or MODEL_TYPE, so a consumer can tell them
     * apart only by position or label. This set has four entries; the page, report and parameter
     * entrance sets have three.
     */
    static Set<Map<String, Object>> getBusinessCreateEntranceType() {
        Set<Map<String, Object>> set = new LinkedHashSet<>(3);
        // The first two entries here use the same icon paths and resources
        // (GetPageTemplatePlugin_72 to _75) as the page, report and parameter entrance methods.
        // Editing one of those resources changes the label in all four lists.
        Map<String, Object> publicTpl = new HashMap<>(3);
        publicTpl.put(VECTOR_AP, "/images/pc/other/pt_jyggmbxj_120_120.png");
        publicTpl.put(TYPE, ResManager.loadKDString("基于系统模板新建",
                "GetPageTemplatePlugin_72", BOS_DEVPORTAL_NEW_PLUGIN));
        publicTpl.put(DESCRIBE, ResManager.loadKDString("继承于系统内置模板。",
                "GetPageTemplatePlugin_73", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(publicTpl);
        Map<String, Object> businessTpl = new HashMap<>(3);
        businessTpl.put(VECTOR_AP, "/images/pc/other/pt_jyywmbxj_120_120.png");
        businessTpl.put(TYPE, ResManager.loadKDString("基于业务模板新建",
                "GetPageTemplatePlugin_74", BOS_DEVPORTAL_NEW_PLUGIN));
        businessTpl.put(DESCRIBE, ResManager.loadKDString("继承于业务云、模板库下的业务模板。",
                "GetPageTemplatePlugin_75", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(businessTpl);
        Map<String, Object> nowTpl = new HashMap<>(3);
        nowTpl.put(VECTOR_AP, "/images/pc/other/pt_jyxyywdxxj_120_120.png");
        nowTpl.put(TYPE, ResManager.loadKDString("基于业务对象继承新建",
                "GetPageTemplatePlugin_76", BOS_DEVPORTAL_NEW_PLUGIN));
        nowTpl.put(DESCRIBE, ResManager.loadKDString("继承当前应用现有业务对象新建，新建业务对象会跟随父业务对象的功能改造而升级。",
                "GetPageTemplatePlugin_77", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(nowTpl);
        Map<String, Object> gtpTpl = new HashMap<>(3);
        // Unlike its neighbours, this icon path has no size suffix in the file name.
        gtpTpl.put(VECTOR_AP, "/images/pc/other/gpt_znxj.png");
        gtpTpl.put(TYPE, ResManager.loadKDString("基于苍穹GPT智能识别新建",
                "GetPageTemplatePlugin_82", BOS_DEVPORTAL_NEW_PLUGIN));
        gtpTpl.put(DESCRIBE, ResManager.loadKDString("通过苍穹GPT，智能识别字段类型等信息新建。",
                "GetPageTemplatePlugin_83", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(gtpTpl);
        return set;
    }

    /**
     * Builds the three page-creation entrances. The first two match getBusinessCreateEntranceType;
     * the third offers inheriting an existing page (resources _85 and _86), and there is no
     * smart-recognition entry.
     */
    static Set<Map<String, Object>> getPageCreateEntranceType() {
        Set<Map<String, Object>> set = new LinkedHashSet<>(3);
        Map<String, Object> publicTpl = new HashMap<>(3);
        publicTpl.put(VECTOR_AP, "/images/pc/other/pt_jyggmbxj_120_120.png");
        publicTpl.put(TYPE, ResManager.loadKDString("基于系统模板新建",
                "GetPageTemplatePlugin_72", BOS_DEVPORTAL_NEW_PLUGIN));
        publicTpl.put(DESCRIBE, ResManager.loadKDString("继承于系统内置模板。",
                "GetPageTemplatePlugin_73", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(publicTpl);
        Map<String, Object> businessTpl = new HashMap<>(3);
        businessTpl.put(VECTOR_AP, "/images/pc/other/pt_jyywmbxj_120_120.png");
        businessTpl.put(TYPE, ResManager.loadKDString("基于业务模板新建",
                "GetPageTemplatePlugin_74", BOS_DEVPORTAL_NEW_PLUGIN));
        businessTpl.put(DESCRIBE, ResManager.loadKDString("继承于业务云、模板库下的业务模板。",
                "GetPageTemplatePlugin_75", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(businessTpl);
        Map<String, Object> nowTpl = new HashMap<>(3);
        nowTpl.put(VECTOR_AP, "/images/pc/other/pt_jyxyywdxxj_120_120.png");
        nowTpl.put(TYPE, ResManager.loadKDString("基于页面继承新建",
                "GetPageTemplatePlugin_85", BOS_DEVPORTAL_NEW_PLUGIN));
        nowTpl.put(DESCRIBE, ResManager.loadKDString("继承当前应用现有页面新建，新建页面会跟随父页面的功能改造而升级。",
                "GetPageTemplatePlugin_86", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(nowTpl);
        return set;
    }

    /**
     * Builds the three report-creation entrances. The first two are shared with the other entrance
     * methods; the third offers inheriting an existing report (resources _87 and _88).
     */
    static Set<Map<String, Object>> getReportCreateEntranceType() {
        Set<Map<String, Object>> set = new LinkedHashSet<>(3);
        Map<String, Object> publicTpl = new HashMap<>(3);
        publicTpl.put(VECTOR_AP, "/images/pc/other/pt_jyggmbxj_120_120.png");
        publicTpl.put(TYPE, ResManager.loadKDString("基于系统模板新建",
                "GetPageTemplatePlugin_72", BOS_DEVPORTAL_NEW_PLUGIN));
        publicTpl.put(DESCRIBE, ResManager.loadKDString("继承于系统内置模板。",
                "GetPageTemplatePlugin_73", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(publicTpl);
        Map<String, Object> businessTpl = new HashMap<>(3);
        businessTpl.put(VECTOR_AP, "/images/pc/other/pt_jyywmbxj_120_120.png");
        businessTpl.put(TYPE, ResManager.loadKDString("基于业务模板新建",
                "GetPageTemplatePlugin_74", BOS_DEVPORTAL_NEW_PLUGIN));
        businessTpl.put(DESCRIBE, ResManager.loadKDString("继承于业务云、模板库下的业务模板。",
                "GetPageTemplatePlugin_75", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(businessTpl);
        Map<String, Object> nowTpl = new HashMap<>(3);
        nowTpl.put(VECTOR_AP, "/images/pc/other/pt_jyxyywdxxj_120_120.png");
        nowTpl.put(TYPE, ResManager.loadKDString("基于报表继承新建",
                "GetPageTemplatePlugin_87", BOS_DEVPORTAL_NEW_PLUGIN));
        nowTpl.put(DESCRIBE, ResManager.loadKDString("继承现有报表，跟随父报表功能升级。",
                "GetPageTemplatePlugin_88", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(nowTpl);
        return set;
    }

    /**
     * Builds the three parameter-creation entrances. The first two are shared; the third offers
     * inheriting an existing parameter (resources _89 and _90).
     */
    static Set<Map<String, Object>> getParameterCreateEntranceType() {
        Set<Map<String, Object>> set = new LinkedHashSet<>(3);
        Map<String, Object> publicTpl = new HashMap<>(3);
        publicTpl.put(VECTOR_AP, "/images/pc/other/pt_jyggmbxj_120_120.png");
        publicTpl.put(TYPE, ResManager.loadKDString("基于系统模板新建",
                "GetPageTemplatePlugin_72", BOS_DEVPORTAL_NEW_PLUGIN));
        publicTpl.put(DESCRIBE, ResManager.loadKDString("继承于系统内置模板。",
                "GetPageTemplatePlugin_73", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(publicTpl);
        Map<String, Object> businessTpl = new HashMap<>(3);
        businessTpl.put(VECTOR_AP, "/images/pc/other/pt_jyywmbxj_120_120.png");
        businessTpl.put(TYPE, ResManager.loadKDString("基于业务模板新建",
                "GetPageTemplatePlugin_74", BOS_DEVPORTAL_NEW_PLUGIN));
        businessTpl.put(DESCRIBE, ResManager.loadKDString("继承于业务云、模板库下的业务模板。",
                "GetPageTemplatePlugin_75", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(businessTpl);
        Map<String, Object> nowTpl = new HashMap<>(3);
        nowTpl.put(VECTOR_AP, "/images/pc/other/pt_jyxyywdxxj_120_120.png");
        nowTpl.put(TYPE, ResManager.loadKDString("基于参数继承新建",
                "GetPageTemplatePlugin_89", BOS_DEVPORTAL_NEW_PLUGIN));
        nowTpl.put(DESCRIBE, ResManager.loadKDString("继承当前应用现有参数新建，新建参数会跟随父参数的功能改造而升级。",
                "GetPageTemplatePlugin_90", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(nowTpl);
        return set;
    }

    /**
     * Builds the three layout-creation entrances: from blank, inherit an existing layout and copy
     * an existing layout. They reuse the other entrance icon paths but load their own labels (_78
     * to _81, _84, _130). Per the descriptions, an inherited layout follows its parent's later
     * changes and a copied one does not.
     */
    static Set<Map<String, Object>> getLayoutCreateEntranceType() {
        Set<Map<String, Object>> set = new LinkedHashSet<>(3);
        Map<String, Object> publicTpl = new HashMap<>(3);
        publicTpl.put(VECTOR_AP, "/images/pc/other/pt_jyggmbxj_120_120.png");
        publicTpl.put(TYPE, ResManager.loadKDString("基于空白新建",
                "GetPageTemplatePlugin_78", BOS_DEVPORTAL_NEW_PLUGIN));
        publicTpl.put(DESCRIBE, ResManager.loadKDString("从空白页面新建布局。",
                "GetPageTemplatePlugin_79", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(publicTpl);
        Map<String, Object> businessTpl = new HashMap<>(3);
        businessTpl.put(VECTOR_AP, "/images/pc/other/pt_jyywmbxj_120_120.png");
        businessTpl.put(TYPE, ResManager.loadKDString("基于现有布局继承新建",
                "GetPageTemplatePlugin_80", BOS_DEVPORTAL_NEW_PLUGIN));
        businessTpl.put(DESCRIBE, ResManager.loadKDString("继承当前应用现有布局新建，新建布局会跟随父布局的功能改造而升级。",
                "GetPageTemplatePlugin_81", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(businessTpl);
        Map<String, Object> nowTpl = new HashMap<>(3);
        nowTpl.put(VECTOR_AP, "/images/pc/other/pt_jyxyywdxxj_120_120.png");
        nowTpl.put(TYPE, ResManager.loadKDString("基于现有布局复制新建",
                "GetPageTemplatePlugin_84", BOS_DEVPORTAL_NEW_PLUGIN));
        nowTpl.put(DESCRIBE, ResManager.loadKDString("复制当前应用现有布局新建，新建布局不会跟随父布局的功能改造而升级。",
                "GetPageTemplatePlugin_130", BOS_DEVPORTAL_NEW_PLUGIN));
        set.add(nowTpl);
        return set;
    }

    /**
     * Builds the preview lookup. Each key is a template id from the template methods, or a
     * localized label for blank templates. Each value is a list with the large image path at index
     * 0 and the localized description at index 1. Every non-blank id produced by the eight
     * template methods appears as a key, and no key equals BLANK_PAGE or the empty string.
     */
    static Map<String, List<String>> getImageKeyAndDesc() {
        // Receives 34 puts, one per template across the eight template methods. Being a HashMap,
        // it has no defined iteration order, and a later put with an equal key replaces the
        // earlier value.
        Map<String, List<String>> map = new HashMap<>(36);

        // The order of the two adds fixes the layout a consumer relies on: index 0 holds the image
        // path and index 1 holds the description. Swapping them would put a description where an
        // image path is read.
        List<String> baseGroupOrgInfo = new ArrayList<>(2);
        baseGroupOrgInfo.add("/images/pc/other/pt_fzdzzjczl_553_272.png");
        baseGroupOrgInfo.add(ResManager.loadKDString("除标准基础资料模型预置字段外，还预置了分组字段等字段，组别间存在上下级关系，同时也预置了组织字段，使得数据可按组织进行管控。",
                "GetPageTemplatePlugin_91", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_basegrouporgtpl", baseGroupOrgInfo);

        List<String> baseGroupInfo = new ArrayList<>(2);
        baseGroupInfo.add("/images/pc/other/pt_fzjczl_553_272.png");
        baseGroupInfo.add(ResManager.loadKDString("除标准基础资料模型预置字段外，还预置了分组字段等字段，组别间存在上下级关系。",
                "GetPageTemplatePlugin_92", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_basegrouptpl", baseGroupInfo);

        List<String> baseOrgInfo = new ArrayList<>(2);
        baseOrgInfo.add("/images/pc/other/pt_dzzzjcl_553_272.png");
        baseOrgInfo.add(ResManager.loadKDString("除标准基础资料模型预置字段外，还预置了多个组织字段，使得数据可按组织进行管控。",
                "GetPageTemplatePlugin_93", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_baseorgtpl", baseOrgInfo);

        List<String> baseInfo = new ArrayList<>(2);
        baseInfo.add("/images/pc/other/pt_bzjczl_553_272.png");
        baseInfo.add(ResManager.loadKDString("提供标准基础资料模型预置字段，包括编码、名称、状态、创建人、内码、使用状态等字段。",
                "GetPageTemplatePlugin_94", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_basetpl", baseInfo);

        List<String> baseTreeOrgInfo = new ArrayList<>(2);
        baseTreeOrgInfo.add("/images/pc/other/pt_sxdzzzczl_553_272.png");
        baseTreeOrgInfo.add(ResManager.loadKDString("除标准基础资料模型预置字段外，还预置了上级、次级、是否叶子节点等树形结构必备字段，使得数据间存在上下级关系，同时也预置了组织字段，使得数据可按组织进行管控。",
                "GetPageTemplatePlugin_95", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_basetreeorgtpl", baseTreeOrgInfo);

        List<String> baseTreeInfo = new ArrayList<>(2);
        baseTreeInfo.add("/images/pc/other/pt_sxjczl_553_272.png");
        baseTreeInfo.add(ResManager.loadKDString("除标准基础资料模型预置字段外，还预置了上级、次级、是否叶子节点等树形结构必备字段，使得数据间存在上下级关系。",
                "GetPageTemplatePlugin_96", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_basetreetpl", baseTreeInfo);

        List<String> blankPageInfo = new ArrayList<>(2);
        blankPageInfo.add("/images/pc/other/pt_kbjczl_553_272.png");
        blankPageInfo.add(ResManager.loadKDString("无预置字段，数据能作为企业的基础资料被其他对象引用。",
                "GetPageTemplatePlugin_97", BOS_DEVPORTAL_NEW_PLUGIN));
        // The key is a localized string, so this entry's key changes with the text the resource
        // yields. If that text ever equalled another key, put would overwrite the earlier entry.
        map.put(ResManager.loadKDString("空白基础资料", "GetPageTemplatePlugin_98",
                BOS_DEVPORTAL_NEW_PLUGIN), blankPageInfo);

        List<String> billOrgInfo = new ArrayList<>(2);
        billOrgInfo.add("/images/pc/other/pt_dzzdj_553_272.png");
        billOrgInfo.add(ResManager.loadKDString("除了标准单据模型预置字段外，还预置组织字段，同时将其设置为主业务组织，使得数据可按组织进行管控。",
                "GetPageTemplatePlugin_99", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_billorgtpl", billOrgInfo);

        List<String> billInfo = new ArrayList<>(2);
        billInfo.add("/images/pc/other/pt_bzdj_553_272.png");
        billInfo.add(ResManager.loadKDString("提供标准单据模型预置字段包括单据编码、单据状态、创建人、审核人、分录附件等字段。",
                "GetPageTemplatePlugin_100", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_billtpl", billInfo);

        List<String> blankBillInfo = new ArrayList<>(2);
        blankBillInfo.add("/images/pc/other/pt_kbdj_553_272.png");
        blankBillInfo.add(ResManager.loadKDString("无预置字段，适用完全自定义的开发。",
                "GetPageTemplatePlugin_101", BOS_DEVPORTAL_NEW_PLUGIN));
        // The blank bill key uses resource _102, not _18 used for the blank bill TYPE. Both
        // default to the same text.
        map.put(ResManager.loadKDString("空白单据", "GetPageTemplatePlugin_102",
                BOS_DEVPORTAL_NEW_PLUGIN), blankBillInfo);

        List<String> appParameterInfo = new ArrayList<>(2);
        appParameterInfo.add("/images/pc/other/pt_yycs_553_272.png");
        appParameterInfo.add(ResManager.loadKDString("提供ERP应用级别的参数预置模板，支持集团管控。",
                "GetPageTemplatePlugin_103", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_appparametertpl", appParameterInfo);

        List<String> billParameterInfo = new ArrayList<>(2);
        billParameterInfo.add("/images/pc/other/pt_djcs_553_272.png");
        billParameterInfo.add(ResManager.loadKDString("提供ERP单据级别的参数预置模板。",
                "GetPageTemplatePlugin_104", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_billparametertpl", billParameterInfo);

        List<String> billTypeParameterInfo = new ArrayList<>(2);
        billTypeParameterInfo.add("/images/pc/other/pt_djlxcs_553_272.png");
        billTypeParameterInfo.add(ResManager.loadKDString("提供ERP单据类型级别的参数预置模板。",
                "GetPageTemplatePlugin_105", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_billtypeparametertpl", billTypeParameterInfo);

        List<String> cloudParameterInfo = new ArrayList<>(2);
        cloudParameterInfo.add("/images/pc/other/pt_ycpcs_553_272.png");
        cloudParameterInfo.add(ResManager.loadKDString("提供ERP云级别的参数预置模板，支持集团管控。",
                "GetPageTemplatePlugin_106", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_cloudparametertpl", cloudParameterInfo);

        List<String> listOptionInfo = new ArrayList<>(2);
        listOptionInfo.add("/images/pc/other/pt_lbxxcs_553_272.png");
        listOptionInfo.add(ResManager.loadKDString("提供ERP列表选项级别的参数预置模板。",
                "GetPageTemplatePlugin_107", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_listoptiontpl", listOptionInfo);

        List<String> orgOptionInfo = new ArrayList<>(2);
        orgOptionInfo.add("/images/pc/other/pt_yhzzcs_553_272.png");
        orgOptionInfo.add(ResManager.loadKDString("提供ERP用户组织级别的参数预置模板。",
                "GetPageTemplatePlugin_108", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_orgoptiontpl", orgOptionInfo);

        List<String> userOptionInfo = new ArrayList<>(2);
        userOptionInfo.add("/images/pc/other/pt_yhxxcs_553_272.png");
        // Reuses resource GetPageTemplatePlugin_33, the same id as the user-option description in
        // getParameterTplType, while the neighbouring parameter entries use their own ids (_103 to
        // _108).
        userOptionInfo.add(ResManager.loadKDString("提供ERP用户选项级别的参数预置模板。",
                "GetPageTemplatePlugin_33", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_useroptiontpl", userOptionInfo);

        List<String> commFilterReportInfo = new ArrayList<>(2);
        commFilterReportInfo.add("/images/pc/other/pt_tycsbb_553_272.png");
        commFilterReportInfo.add(ResManager.loadKDString("预置通用过滤控件（支持常用条件和方案查询），在打开/预览页面的时会自动加载数据，适用于用户查询范围较固定，不需要用户频繁修改查询维度的报表。典型页面：借还款查询、发票查询、核算维度与科目组合表。",
                "GetPageTemplatePlugin_109", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_commfilterrpttpl", commFilterReportInfo);

        List<String> groupReportInfo = new ArrayList<>(2);
        groupReportInfo.add("/images/pc/other/pt_yzbb_553_272.png");
        groupReportInfo.add(ResManager.loadKDString("继承于报表模板，预置左树右表型列表视图，适用于有层级关系的报表。典型页面：辅助总账。",
                "GetPageTemplatePlugin_110", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_grouprpttpl", groupReportInfo);

        List<String> qingReportInfo = new ArrayList<>(2);
        qingReportInfo.add("/images/pc/other/pt_qfxbb_553_272.png");
        qingReportInfo.add(ResManager.loadKDString("继承于报表模板，预置轻分析控件，适用于图形化的数据分析报表。典型页面：多维数据分析表。",
                "GetPageTemplatePlugin_111", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_rptqingtpl", qingReportInfo);

        List<String> commonReportInfo = new ArrayList<>(2);
        commonReportInfo.add("/images/pc/other/pt_ptbb_553_272.png");
        commonReportInfo.add(ResManager.loadKDString("平台最基础的报表模板，预置平铺型过滤控件，在打开/预览页面的时需点击“查询”按钮才会加载数据，适用用户查询范围较多变，需要用户手动设置查询维度的报表。典型页面：科目余额表、物料收发明细表、即时库存查询。",
                "GetPageTemplatePlugin_112", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_rpttpl", commonReportInfo);

        List<String> cardInfo = new ArrayList<>(2);
        cardInfo.add("/images/pc/other/pt_kapian_553_272.png");
        cardInfo.add(ResManager.loadKDString("系统预置标准的标准表单布局模板，支持设置不同的界面配置，以供在不同场景下调用，需要与实体进行绑定，可通过实体生成默认的表单布局。",
                "GetPageTemplatePlugin_113", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_card_template_new", cardInfo);

        List<String> blankCardInfo = new ArrayList<>(2);
        blankCardInfo.add("/images/pc/other/pt_kongbaikapian_553_272.png");
        blankCardInfo.add(ResManager.loadKDString("空白卡片页面，无预置内容，功能大多使用插件实现。",
                "GetPageTemplatePlugin_114", BOS_DEVPORTAL_NEW_PLUGIN));
        // Uses resource _44, the same one as the blank card TYPE, so this key tracks that label in
        // every locale.
        map.put(ResManager.loadKDString("空白卡片", "GetPageTemplatePlugin_44",
                BOS_DEVPORTAL_NEW_PLUGIN), blankCardInfo);

        List<String> dialogInfo = new ArrayList<>(2);
        dialogInfo.add("/images/pc/other/pt_nrtc_553_272.png");
        dialogInfo.add(ResManager.loadKDString("内容弹窗以弹出窗的形式跟用户进行页面交互，适用于有聚合信息需要更加直观的查看或录入的情况，本模板宽度780、高度430。",
                "GetPageTemplatePlugin_115", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_dialogtpl", dialogInfo);

        List<String> dialogMiddleInfo = new ArrayList<>(2);
        dialogMiddleInfo.add("/images/pc/other/pt_nrtc_m_553_272.png");
        dialogMiddleInfo.add(ResManager.loadKDString("内容弹窗以弹出窗的形式跟用户进行页面交互，适用于有聚合信息需要更加直观的查看或录入的情况，本模板宽度460、高度430。",
                "GetPageTemplatePlugin_116", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_dialogtpl_middle", dialogMiddleInfo);

        List<String> appHomeGridInfo = new ArrayList<>(2);
        appHomeGridInfo.add("/images/pc/other/pt_sysg_553_272.png");
        appHomeGridInfo.add(ResManager.loadKDString("应用首页页面，预置标准菜单与首页布局，预置栅格布局，可快速自定义卡片式首页，页面布局能自适应不同的屏幕尺寸。备注：创建应用时会自动生成一个应用首页页面。",
                "GetPageTemplatePlugin_117", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_portal_apphome_grid", appHomeGridInfo);

        List<String> gridContainerInfo = new ArrayList<>(2);
        gridContainerInfo.add("/images/pc/other/pt_mh__553_272.png");
        gridContainerInfo.add(ResManager.loadKDString("预置栅格容器的动态表单页面，可快速自定义卡片式页面，页面布局能自适应不同的屏幕尺寸，常用于卡片式的页面设计。",
                "GetPageTemplatePlugin_118", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_portal_gridcontainer", gridContainerInfo);

        List<String> wizardInfo = new ArrayList<>(2);
        wizardInfo.add("/images/pc/other/pt_xd_553_272.png");
        wizardInfo.add(ResManager.loadKDString("预置步骤条的动态表单页面。当用户需要分步处理大量复杂的录入进程时，需要呈现明确的步骤关系，就需要使用向导式录入。",
                "GetPageTemplatePlugin_119", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_wizardtpl", wizardInfo);

        List<String> blankPageInfoPc = new ArrayList<>(2);
        blankPageInfoPc.add("/images/pc/other/pt_kbby_553_272.png");
        // The wording differs slightly from the PC blank page template's description (resource
        // _59); the two are separate resources.
        blankPageInfoPc.add(ResManager.loadKDString("空白页面，无预置内容，多数功能通过插件实现。",
                "GetPageTemplatePlugin_120", BOS_DEVPORTAL_NEW_PLUGIN));
        // The _pc and _mobile suffixes in the default texts of this key and the mobile one keep
        // the two blank-page previews as separate entries. Without them, both keys would default
        // to the same text and the second put would replace the first.
        map.put(ResManager.loadKDString("空白页面_pc", "GetPageTemplatePlugin_121",
                BOS_DEVPORTAL_NEW_PLUGIN), blankPageInfoPc);

        List<String> mobileInfo = new ArrayList<>(2);
        mobileInfo.add("/images/pc/other/pt_tylr_553_272.png");
        mobileInfo.add(ResManager.loadKDString("预置常用字段：单据类型、信息选择、修改日期等；预置常用操作：提交，功能大多使用插件实现。",
                "GetPageTemplatePlugin_122", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_mobiletpl", mobileInfo);

        List<String> personalInfo = new ArrayList<>(2);
        personalInfo.add("/images/pc/other/pt_grxx_553_272.png");
        personalInfo.add(ResManager.loadKDString("预置常用字段：姓名、籍贯、生日、证件号码、联系方式、联系地址、部门、职位等；预置常用操作：提交，功能大多使用插件实现。",
                "GetPageTemplatePlugin_123", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_personalinfotpl", personalInfo);

        List<String> reimburseInfo = new ArrayList<>(2);
        reimburseInfo.add("/images/pc/other/pt_bxsqd_553_272.png");
        reimburseInfo.add(ResManager.loadKDString("预置常用字段：费用项目、差旅费类型、金额、发票类型、税率、税额、费用承担部门等；预置常用操作：提交，功能大多使用插件实现。",
                "GetPageTemplatePlugin_124", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_reimbursetpl", reimburseInfo);

        List<String> blankMobileInfo = new ArrayList<>(2);
        blankMobileInfo.add("/images/pc/other/pt_kbym_553_272.png");
        blankMobileInfo.add(ResManager.loadKDString("空白页面，无预置内容，多数功能通过插件实现。",
                "GetPageTemplatePlugin_125", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put(ResManager.loadKDString("空白页面_mobile", "GetPageTemplatePlugin_126",
                BOS_DEVPORTAL_NEW_PLUGIN), blankMobileInfo);

        List<String> logBillInfo = new ArrayList<>(2);
        logBillInfo.add("/images/pc/other/pt_tyrzmx_553_272.png");
        // This text is longer than the log template's DESCRIBE and ends with the note on adding
        // custom fields to log forms and lists.
        logBillInfo.add(ResManager.loadKDString("日志表单模板内置常用的日志字段，包括操作人，操作名称，操作描述和操作时间；并自带表单、列表框架逻辑。适用于常用日志的快速开发，以及个性化日志表单/列表的自定义字段添加。",
                "GetPageTemplatePlugin_127", BOS_DEVPORTAL_NEW_PLUGIN));
        map.put("bos_logbilltpl", logBillInfo);

        return map;
    }

    /**
     * Builds two PC layout type descriptors, one for bill forms and one for base-data forms,
     * returned as a List rather than a Set. Their maps add keys found nowhere else here (client,
     * name, pictureurl, description) beside TYPE, ID, MODEL_TYPE and VECTOR_AP. The large preview
     * path goes directly into pictureurl instead of coming from getImageKeyAndDesc.
     */
    static List<Map<String, Object>> getLayoutTypeInfos() {
        List<Map<String, Object>> result = new ArrayList<>(10);

        Map<String, Object> pcForm = new HashMap<>(10);
        // Both descriptors carry client "pc"; this method builds no mobile descriptor.
        pcForm.put("client", "pc");
        pcForm.put(TYPE, "form");
        // "1" and "2" are sequence numbers in list order, not template ids, so they are not keys
        // of getImageKeyAndDesc.
        pcForm.put(ID, "1");
        pcForm.put("name",
                ResManager.loadKDString("表单", "GetPageTemplatePlugin_129", BOS_DEVPORTAL_NEW_PLUGIN));
        pcForm.put(MODEL_TYPE, "BillFormModel");
        // The icon and picture paths are the ones used for the standard bill template bos_billtpl
        // in getBillTplType and getImageKeyAndDesc.
        pcForm.put(VECTOR_AP, "/icons/pc/other/pc_bzdj_32_32.png");
        pcForm.put("pictureurl", "/images/pc/other/pt_bzdj_553_272.png");
        // Stored under the literal key "description", not DESCRIBE ("describe"), so code reading
        // DESCRIBE from template maps finds nothing here.
        pcForm.put("description",
                ResManager.loadKDString("系统预制标准的标准列表布局模板，支持设置不同的界面配置，以供在不同场景下调用，需要与实体进行绑定，可通过实体生成默认的列表布局。",
                        "GetPageTemplatePlugin_128", BOS_DEVPORTAL_NEW_PLUGIN));
        result.add(pcForm);

        Map<String, Object> pcBaseForm = new HashMap<>(10);
        pcBaseForm.put("client", "pc");
        pcBaseForm.put(TYPE, "form");
        pcBaseForm.put(ID, "2");
        pcBaseForm.put("name",
                ResManager.loadKDString("表单", "GetPageTemplatePlugin_129", BOS_DEVPORTAL_NEW_PLUGIN));
        // This descriptor differs from the first only in ID, MODEL_TYPE and the two image paths,
        // which match the standard base-data template. Its name and description come from the same
        // resources, _129 and _128.
        pcBaseForm.put(MODEL_TYPE, "BaseFormModel");
        pcBaseForm.put(VECTOR_AP, "/icons/pc/other/pc_bzjczl_32_32.png");
        pcBaseForm.put("pictureurl", "/images/pc/other/pt_bzjczl_553_272.png");
        pcBaseForm.put("description",
                ResManager.loadKDString("系统预制标准的标准列表布局模板，支持设置不同的界面配置，以供在不同场景下调用，需要与实体进行绑定，可通过实体生成默认的列表布局。",
                        "GetPageTemplatePlugin_128", BOS_DEVPORTAL_NEW_PLUGIN));
        result.add(pcBaseForm);

        // Iteration order is the bill-form descriptor, then the base-data descriptor, matching ID
        // "1" then "2".
        return result;
    }
}
