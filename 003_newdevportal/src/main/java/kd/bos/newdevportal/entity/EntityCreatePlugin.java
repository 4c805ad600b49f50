/*
 * Runs a four-step wizard that creates a new form entity: pick an entity type, pick a creation
 * mode, optionally pick a template, then enter number, name and app. The page cache holds the
 * current step, the chosen entity type, the creation mode and the selected template's id and
 * number, and the click, row-click, close and property-change handlers all read and write these
 * values. The next button moves forward through the steps, and closing the form from any later
 * step is cancelled and turned into a step back. On the last step the collected values go to
 * DevportalUtil.buildNewPage, and on success the new form id is handed to
 * DevportalUtil.gotoPageDesinger before this form closes.
 */
package kd.bos.newdevportal.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.newdevportal.util.QueryUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 新建实体的动态表单页面插件
 */
public class EntityCreatePlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Fills the card entries for the first two steps right away. The template list waits until the
     * selecttemplate step because it depends on the entity type chosen in step one.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setSelectEntityInfo();
        setCreateModeInfo();
        setCurrentPage("selectentity");
    }

    /**
     * 设置当前步骤页
     *
     * @param page 步骤页面编号
     */
    private void setCurrentPage(String page) {
        // currentPage is the only record of which step is shown, and both click and beforeClosed
        // read it.
        getView().getPageCache().put("currentPage", page);
        List<String> pageList = getPageList();
        // The step's index sets the button captions. Index 0 shows Cancel instead of Previous, and
        // the last index (3, information) shows Finish Create instead of Next.
        int i = pageList.indexOf(page);
        // 设置按钮文本
        setButtonText("btncancel", i == 0 ? ResManager.loadKDString("取消", "EntityCreatePlugin_0", "bos-devportal-new-plugin", new Object[0])
                : ResManager.loadKDString("上一步", "EntityCreatePlugin_1", "bos-devportal-new-plugin"));
        setButtonText("btnnext", i == pageList.size() - 1
                ? ResManager.loadKDString("完成创建", "EntityCreatePlugin_2", "bos-devportal-new-plugin")
                : ResManager.loadKDString("下一步", "EntityCreatePlugin_3", "bos-devportal-new-plugin"));
        // 设置当前页面显示隐藏
        pageList.remove(page);
        // The page was first removed from a freshly built list, so the remaining names are exactly
        // the steps to hide.
        getView().setVisible(true, page);
        getView().setVisible(false, pageList.toArray(new String[0]));
        // 初始化一些数据
        if ("selecttemplate".equals(page)) {
            // The template list is rebuilt each time this step is entered, since it is filtered by
            // the entityType cached in step one.
            setCommonTemplateInfo();
        }
        if ("information".equals(page)) {
            // Shows or hides the entity field based on the createmode already in the cache, so
            // callers must store createmode before switching to this step.
            setInformationInfo();
        }
    }

    /**
     * 获取所有步骤列表
     *
     * @return 步骤列表
     */
    private List<String> getPageList() {
        // Each call builds a new list, so callers may remove from it, as setCurrentPage does,
        // without affecting anyone else. The order here fixes the step indexes 0 to 3 used for
        // moving forward and back.
        List<String> pages = new ArrayList<>(2);
        pages.add("selectentity");
        pages.add("createmode");
        pages.add("selecttemplate");
        pages.add("information");
        return pages;
    }

    /**
     * 设置选择实体类型信息
     */
    private void setSelectEntityInfo() {
        getModel().beginInit();
        // Existing rows are deleted before the batch create, so repeated calls keep exactly one
        // row per entity type. Row i is filled from element i of getSelectEntityTypeData, and
        // click relies on that order to map a selected row back to its id.
        getModel().deleteEntryData("entryentity");
        List<Map<String, Object>> data = getSelectEntityTypeData();
        getModel().batchCreateNewEntryRow("entryentity", data.size());
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < data.size(); i++) {
            // 图片路径前加上域名上下文地址
            entryentity.get(i).set("imageap", getDomainContextUrl() + data.get(i).get("imageap"));
            entryentity.get(i).set("type", data.get(i).get("type"));
            entryentity.get(i).set("description", data.get(i).get("description"));
        }
        getModel().endInit();
        getView().updateView("entryentity");
    }

    /**
     * 设置创建方式信息
     */
    private void setCreateModeInfo() {
        getModel().beginInit();
        // Same pattern as setSelectEntityInfo. Row i matches element i of getCreateModeData, whose
        // id ("new" or "inherit") click reads by the selected row's index.
        getModel().deleteEntryData("entryentity_c");
        List<Map<String, Object>> data = getCreateModeData();
        getModel().batchCreateNewEntryRow("entryentity_c", data.size());
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity_c");
        for (int i = 0; i < data.size(); i++) {
            // 图片路径前加上域名上下文地址
            entryentity.get(i).set("imageap_c", getDomainContextUrl() + data.get(i).get("imageap"));
            entryentity.get(i).set("type_c", data.get(i).get("type"));
            entryentity.get(i).set("description_c", data.get(i).get("description"));
        }
        getModel().endInit();
        getView().updateView("entryentity_c");
    }

    /**
     * 获取所有业务实体类型数据，目前就两种（基础资料、单据）
     *
     * @return 业务实体类型数据
     */
    private List<Map<String, Object>> getSelectEntityTypeData() {
        Map<String, Object> basedataMap = new HashMap<>(6);
        basedataMap.put("imageap", "private/bos/devplat/bos_basedata_62_52.png");
        basedataMap.put("type", ResManager.loadKDString("基础资料", "EntityCreatePlugin_4", "bos-devportal-new-plugin"));
        // click stores this id as entityType. It later becomes modelType for buildNewPage and the
        // filter for templates and inheritable entities.
        basedataMap.put("id", "BaseFormModel");
        basedataMap.put("description", ResManager.loadKDString("能以一个编码代表某个业务对象，物料、币别、科目都是基础资料的典型代表",
                "EntityCreatePlugin_5", "bos-devportal-new-plugin"));

        Map<String, Object> billMap = new HashMap<>(6);
        billMap.put("imageap", "private/bos/devplat/bos_bill_62_52.png");
        billMap.put("type", ResManager.loadKDString("单据", "EntityCreatePlugin_6", "bos-devportal-new-plugin"));
        billMap.put("id", "BillFormModel");
        billMap.put("description", ResManager.loadKDString("应用最为广泛的业务对象，用于保存流水数据，存储和查询由框架提供",
                "EntityCreatePlugin_7", "bos-devportal-new-plugin"));
        return Arrays.asList(basedataMap, billMap);
    }

    /**
     * 获取实体创建方式数据
     */
    private List<Map<String, Object>> getCreateModeData() {
        Map<String, Object> entityMap = new HashMap<>(6);
        entityMap.put("imageap", "private/bos/devplat/bos_basedata_62_52.png");
        entityMap.put("type", ResManager.loadKDString("新建实体", "EntityCreatePlugin_8", "bos-devportal-new-plugin"));
        // click stores this id as createmode. "new" leads to the template step, and "inherit" goes
        // straight to information.
        entityMap.put("id", "new");
        entityMap.put("description", ResManager.loadKDString("基于空白实体或者内置模版创建实体。", "EntityCreatePlugin_9", "bos-devportal-new-plugin"));

        Map<String, Object> inheritMap = new HashMap<>(6);
        inheritMap.put("imageap", "private/bos/devplat/bos_basedata_62_52.png");
        inheritMap.put("type", ResManager.loadKDString("通过继承创建", "EntityCreatePlugin_10", "bos-devportal-new-plugin"));
        inheritMap.put("id", "inherit");
        inheritMap.put("description", ResManager.loadKDString("基于现有实体继承创建实体。", "EntityCreatePlugin_11", "bos-devportal-new-plugin"));
        return Arrays.asList(entityMap, inheritMap);
    }

    @Override
    public void registerListener(EventObject e) {
        // Row clicks on these two card entries record the chosen template, and the void button
        // skips template selection.
        CardEntry entryentity_bt = getControl("entryentity_bt");
        CardEntry entryentity_ct = getControl("entryentity_ct");
        entryentity_bt.addRowClickListener(this);
        entryentity_ct.addRowClickListener(this);
        addClickListeners("btnnext", "void");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The void button creates from a blank entity. Clearing templateId and templateNumber also
        // makes beforeClosed skip the template step when stepping back from information.
        if ("void".equals(key)) {
            getPageCache().remove("templateId");
            getPageCache().remove("templateNumber");
            getPageCache().put("createmode", "new");
            setCurrentPage("information");
            return;
        }
        if ("btnnext".equals(key)) {
            String currentPage = getView().getPageCache().get("currentPage");
            if ("selectentity".equals(currentPage)) {
                CardEntry cardEntry = getControl("entryentity");
                int[] selectRows = cardEntry.getSelectRows();
                if (selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择类型", "EntityCreatePlugin_12", "bos-devportal-new-plugin"));
                    return;
                }
                // Only the first selected row counts. Its index maps into the type list built in
                // the same order as the rows, so row 1 gives BillFormModel.
                int index = cardEntry.getSelectRows()[0];
                String id = (String) getSelectEntityTypeData().get(index).get("id");
                getView().getPageCache().put("entityType", id);
                // setNextPage moves from index 0 to createmode.
                setNextPage(currentPage);
                return;
            }
            if ("createmode".equals(currentPage)) {
                CardEntry cardEntry = getControl("entryentity_c");
                int[] selectRows = cardEntry.getSelectRows();
                if (selectRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择创建方式。", "EntityCreatePlugin_13", "bos-devportal-new-plugin"));
                    return;
                }
                int index = cardEntry.getSelectRows()[0];
                String id = (String) getCreateModeData().get(index).get("id");
                getView().getPageCache().put("createmode", id);
                // Inheriting skips the template step entirely.
                if ("new".equals(id)) {
                    setCurrentPage("selecttemplate");
                } else {
                    setCurrentPage("information");
                }
                return;
            }
            if ("selecttemplate".equals(currentPage)) {
                // templateId is set only by entryRowClick or dealWithEntity, so a blank value here
                // means no template card has been clicked.
                String template = getPageCache().get("templateId");
                if (StringUtils.isBlank(template)) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择模板", "EntityCreatePlugin_14", "bos-devportal-new-plugin"));
                    return;
                }
                // Choosing a template overrides the "new" mode stored at the previous step, so the
                // finish step builds from the template.
                getPageCache().put("createmode", "template");
                setCurrentPage("information");
                return;
            }
            // 信息
            if ("information".equals(currentPage)) {
                if (!checkValidateInformation()) {
                    return;
                }
                // At most one branch below runs, since createmode holds a single value; a missing
                // or unknown mode does nothing.
                String createMode = getPageCache().get("createmode");
                // 模版
                if ("template".equals(createMode)) {
                    dealWithTemplate();
                }
                // 新建
                if ("new".equals(createMode)) {
                    dealWithNew();
                }
                // 通过继承创建
                if ("inherit".equals(createMode)) {
                    dealWithEntity();
                }
            }
        }
    }

    /**
     * 处理通过继承创建
     */
    private void dealWithEntity() {
        // In inherit mode, checkValidateInformation has already ensured entity is non-null. The
        // chosen entity's key and number take the template's place, so dealWithTemplate then looks
        // up the form metadata by that number.
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue("entity");
        getPageCache().put("templateId", dynamicObject.getPkValue().toString());
        getPageCache().put("templateNumber", dynamicObject.getString("number"));
        // 和模版使用相同的逻辑
        dealWithTemplate();
    }

    /**
     * 处理新建
     */
    private void dealWithNew() {
        // Builds the same map as dealWithTemplate but without parentId or devType, so the page is
        // built only from the entity type, number, name and app.
        Map<String, Object> map = new HashMap<>(10);
        map.put("modelType", getPageCache().get("entityType"));
        map.put("id", getModel().getValue("number"));
        map.put("name", getModel().getValue("name"));
        String bizAppId = (String) ((DynamicObject) getModel().getValue("bizapp")).getPkValue();
        map.put("bizappid", bizAppId);
        // QueryUtils.getHomePageBizUnitId derives the unit id from the app id. Both ids go into
        // the map and are also passed as separate arguments.
        String bizUnitId = QueryUtils.getHomePageBizUnitId(bizAppId);
        map.put("bizunitid", bizUnitId);
        // 生成表单
        Map message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, getView(), false);
        // A blank isvcheckresult counts as success. Any other value leaves the wizard open on the
        // information step.
        if (StringUtils.isBlank(message.get("isvcheckresult"))) {
            // 如果成功就跳转到表单设计器，并关闭该界面
            String formId = (String) message.get("formid");
            DevportalUtil.gotoPageDesinger(getView(), formId, "bos_devportal_bizpagelist");
            // 切回第一步，关闭时不再被拦截回退
            setCurrentPage("selectentity");
            getView().close();
        }
    }

    /**
     * 处理模版
     */
    private void dealWithTemplate() {
        String number = getPageCache().get("templateNumber");
        // The template is found by its number, not by the cached templateId. In template mode that
        // number is the type_ct column of the clicked row.
        DynamicObject templateFormObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id, number, type",
                new QFilter[]{new QFilter("number", "=", number)});
        if (templateFormObject == null) {
            getView().showTipNotification(ResManager.loadKDString("模板表单不存在，请联系管理员查看", "EntityCreatePlugin_15", "bos-devportal-new-plugin"));
            return;
        }
        Map<String, Object> map = new HashMap<>(10);
        // 模板表单类型为2时，设置开发类型
        if ("2".equals(templateFormObject.get("type").toString())) {
            map.put("devType", "2");
        }
        String templateFormId = templateFormObject.getString("id");
        map.put("modelType", getPageCache().get("entityType"));
        // parentId links the new form to the metadata id of the template or of the inherited form.
        map.put("parentId", templateFormId);
        map.put("id", getModel().getValue("number"));
        map.put("name", getModel().getValue("name"));
        String bizAppId = (String) ((DynamicObject) getModel().getValue("bizapp")).getPkValue();
        map.put("bizappid", bizAppId);
        String bizUnitId = QueryUtils.getHomePageBizUnitId(bizAppId);
        map.put("bizunitid", bizUnitId);
        // 生成表单
        Map message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, getView(), false);
        if (StringUtils.isBlank(message.get("isvcheckresult"))) {
            // 如果成功就跳转到表单设计器，并关闭该界面
            String formId = (String) message.get("formid");
            DevportalUtil.gotoPageDesinger(getView(), formId, "bos_devportal_bizpagelist");
            // 切回第一步，关闭时不再被拦截回退
            setCurrentPage("selectentity");
            getView().close();
        }
    }

    /**
     * 初始化通用模版信息，以实体类型来区分
     */
    private void setCommonTemplateInfo() {
        DynamicObjectCollection data = getCommonTemplateData();
        getModel().beginInit();
        getModel().deleteEntryData("entryentity_ct");
        getModel().batchCreateNewEntryRow("entryentity_ct", data.size());
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity_ct");
        String modelType = getPageCache().get("entityType");
        // Any modelType other than the two known ones leaves the image path empty, so the card
        // gets only the context URL.
        String imageUrl = "";
        if ("BaseFormModel".equals(modelType)) {
            imageUrl = "private/bos/devplat/bos_basedata_62_52.png";
        } else if ("BillFormModel".equals(modelType)) {
            imageUrl = "private/bos/devplat/bos_bill_62_52.png";
        }
        for (int i = 0; i < data.size(); i++) {
            // 图片路径前加上域名上下文地址
            entryentity.get(i).set("imageap_ct", getDomainContextUrl() + imageUrl);
            // type_ct holds the template's number and id_ct its id. entryRowClick reads these back
            // into templateNumber and templateId.
            entryentity.get(i).set("type_ct", data.get(i).get("number"));
            entryentity.get(i).set("description_ct", data.get(i).get("name"));
            entryentity.get(i).set("id_ct", data.get(i).get("id"));
        }
        getModel().endInit();
        getView().updateView("entryentity_ct");
    }

    /**
     * 初始化信息界面信息
     */
    private void setInformationInfo() {
        String createMode = getPageCache().get("createmode");
        boolean isInherit = "inherit".equals(createMode);
        // 如果是通过继承，那么显示实体字段，否则隐藏
        getView().setVisible(isInherit, "entity");
        // 继承时按实体类型过滤可选实体
        if (isInherit) {
            BasedataEdit basedataEdit = getControl("entity");
            // Only entities of the chosen model type can be picked, matching the modelType sent to
            // buildNewPage.
            basedataEdit.setQFilter(new QFilter("modeltype", "=", getPageCache().get("entityType")));
        }
    }

    /**
     * 获取通用模版数据
     *
     * @return 通用模版数据
     */
    private DynamicObjectCollection getCommonTemplateData() {
        String modelType = getPageCache().get("entityType");
        // Templates are limited to one fixed app id, to entries flagged istemplate, and to the
        // chosen model type.
        QFilter qFilter = new QFilter("bizappid", "=", "0a1f79d7000024ac");
        qFilter.and(new QFilter("istemplate", "=", '1'));
        qFilter.and(new QFilter("modeltype", "=", modelType));
        return QueryUtils.getEntityMetas(new QFilter[]{qFilter});
    }

    /**
     * 验证信息页面，编码/名称/应用，是否填写完整
     */
    private boolean checkValidateInformation() {
        String number = (String) getModel().getValue("number");
        ILocaleString name = (ILocaleString) getModel().getValue("name");
        DynamicObject bizApp = (DynamicObject) getModel().getValue("bizapp");
        // Number, name and app are checked in that order, and the first missing one stops the
        // check with a message. The name must have a non-blank value in the current locale.
        if (StringUtils.isBlank(number)) {
            getView().showErrorNotification(ResManager.loadKDString("请填写信息", "EntityCreatePlugin_16", "bos-devportal-new-plugin"));
            return false;
        }
        if (name == null || StringUtils.isBlank(name.getLocaleValue())) {
            getView().showErrorNotification(ResManager.loadKDString("请填写信息", "EntityCreatePlugin_16", "bos-devportal-new-plugin"));
            return false;
        }
        if (bizApp == null) {
            getView().showErrorNotification(ResManager.loadKDString("请填写应用", "EntityCreatePlugin_17", "bos-devportal-new-plugin"));
            return false;
        }
        String createMode = getPageCache().get("createmode");
        // 模版，不需要判断实体
        if ("template".equals(createMode)) {
            return true;
        }
        if ("new".equals(createMode)) {
            return true;
        }
        if ("inherit".equals(createMode)) {
            DynamicObject entity = (DynamicObject) getModel().getValue("entity");
            if (entity == null) {
                getView().showErrorNotification(ResManager.loadKDString("请填写实体", "EntityCreatePlugin_18", "bos-devportal-new-plugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 设置下一步，根据步骤设置
     *
     * @param currentPage 当前页面编号
     */
    private void setNextPage(String currentPage) {
        List<String> pageList = getPageList();
        int i = pageList.indexOf(currentPage);
        // From the last step (index 3) or an unknown page there is no next step, so nothing
        // changes.
        if (i >= 0 && i < pageList.size() - 1) {
            setCurrentPage(pageList.get(i + 1));
        }
    }

    private void setButtonText(String key, String text) {
        // Replaces the control's text metadata with a LocaleString built from text that is already
        // localized.
        Map<String, Object> map = new HashMap<>(2);
        map.put("text", new LocaleString(text));
        getView().updateControlMetadata(key, map);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String currentPage = getView().getPageCache().get("currentPage");
        List<String> pageList = getPageList();
        int i = pageList.indexOf(currentPage);
        // At step 0 the close goes through, and from any later step it is cancelled. For example,
        // on information (3) with no templateId the previous step is selecttemplate, so i drops to
        // 2 and the wizard returns to createmode (1); with a templateId it returns to
        // selecttemplate.
        if (i > 0) {
            e.setCancel(true);
            // 不在第一步时关闭改为退回上一步；
            // 未选模板且上一步是选择模板页时，跳过该页退回创建方式
            if (StringUtils.isBlank(getPageCache().get("templateId"))) {
                if (pageList.get(i - 1).equals("selecttemplate")) {
                    i = i - 1;
                }
            }
            setCurrentPage(pageList.get(i - 1));
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry entryentity_ct = getControl("entryentity_ct");
        CardEntry entryentity_bt = getControl("entryentity_bt");
        // The clicked entry is removed from the list, so only the other entry's selection state is
        // cleared and just one card appears selected.
        List<CardEntry> allCardEntries = new ArrayList<>(10);
        allCardEntries.add(entryentity_ct);
        allCardEntries.add(entryentity_bt);
        allCardEntries.remove(evt.getSource());
        for (CardEntry cardEntry : allCardEntries) {
            cardEntry.clearEntryState();
        }
        int row = evt.getRow();
        String key = ((Control) evt.getSource()).getKey();
        // 95 is the char code of the underscore, so the suffix keeps it. For example, key
        // entryentity_ct gives "_ct", and the lines below read columns id_ct and type_ct of the
        // clicked row.
        String suffix = key.substring(key.lastIndexOf(95));
        // 把id设置到页面缓存中
        getPageCache().put("templateId", (String) getModel().getValue("id" + suffix, row));
        getPageCache().put("templateNumber", (String) getModel().getValue("type" + suffix, row));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Picking an entity to inherit from fills bizapp with that entity's app, loaded from
        // bos_devportal_bizapp by the bizappid_id key. Clearing the entity clears bizapp too.
        if ("entity".equals(name)) {
            DynamicObject entity = (DynamicObject) getModel().getValue("entity");
            if (entity == null) {
                getModel().setValue("bizapp", null);
            } else {
                //  设置应用
                DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache(entity.getString("bizappid_id"), "bos_devportal_bizapp");
                getModel().setValue("bizapp", bizApp);
            }
        }
    }

    private String getDomainContextUrl() {
        String domainContextUrl = UrlService.getDomainContextUrl();
        // Ensures a slash between the context URL and the relative image paths. For example, a
        // context ending in "ctx" becomes "ctx/" before "private/bos/devplat/bos_bill_62_52.png"
        // is appended.
        if (!domainContextUrl.endsWith("/")) {
            domainContextUrl = domainContextUrl + "/";
        }
        return domainContextUrl;
    }
}
