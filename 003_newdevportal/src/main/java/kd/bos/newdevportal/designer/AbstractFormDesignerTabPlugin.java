/*
 * Base for designer tab plugins: fireEvent sends each tab event from the main designer to one of
 * five empty hooks, chosen by the event's runtime type, and subclasses override only the hooks
 * they need. The other helpers read state that the main designer keeps in its page cache, reached
 * through getView().getParentView(): the focused tab key, a map from tab key to pageId, the whole
 * design content as JSON, the entity model type and the edit language. These helpers return false
 * or null when there is no parent view or the cache entry is blank, so callers must handle null.
 * getFormMeta and getEntityMeta rebuild metadata objects from the cached design items.
 * mergeFormMeta writes property values back into a content map in place.
 */
package kd.bos.newdevportal.designer;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * 表单设计器页签插件的基类：把主设计器发来的页签事件分派到各个处理方法，子类按需覆盖
 */
public abstract class AbstractFormDesignerTabPlugin extends AbstractFormPlugin implements IDesignerSubPagePlugin {

    /** 主设计器页面缓存中：当前页签的标识、页签标识到页面 pageId 的对照（JSON） */
    private static final String FOCUS_PAGE = "proformdesigner.designerbar.focuspage";
    private static final String TAB_PAGES = "proformdesigner.designerbar.page";

    @Override
    public void fireEvent(DesignerTabEvent e) {
        // The five event classes extend DesignerTabEvent directly, so at most one branch matches;
        // a plain DesignerTabEvent or any other type is ignored without error.
        if (e instanceof SwitchDesignerTabEvent) {
            fireSwitchTabEvent((SwitchDesignerTabEvent) e);
        } else if (e instanceof DesignerTabRefreshEvent) {
            fireRefreshTabEvent((DesignerTabRefreshEvent) e);
        } else if (e instanceof DesignerTabCloseEvent) {
            fireTabCloseEvent((DesignerTabCloseEvent) e);
        } else if (e instanceof DesignerTabReLoadEvent) {
            fireTabReloadEvent((DesignerTabReLoadEvent) e);
        } else if (e instanceof MergeDesignerTabDataEvent) {
            fireMergeTabDataEvent((MergeDesignerTabDataEvent) e);
        }
    }

    /**
     * Each hook receives the event already cast to its own type.
     */
    protected void fireSwitchTabEvent(SwitchDesignerTabEvent e) {
    }

    protected void fireRefreshTabEvent(DesignerTabRefreshEvent e) {
    }

    protected void fireTabCloseEvent(DesignerTabCloseEvent e) {
    }

    protected void fireTabReloadEvent(DesignerTabReLoadEvent e) {
    }

    protected void fireMergeTabDataEvent(MergeDesignerTabDataEvent e) {
    }

    /**
     * 本页签是否是主设计器当前显示的页签
     */
    @SuppressWarnings("unchecked")
    protected boolean isFocusCurrentTab() {
        IFormView mainView = getView().getParentView();
        if (mainView == null) {
            return false;
        }
        String focusTab = mainView.getPageCache().get(FOCUS_PAGE);
        String pages = mainView.getPageCache().get(TAB_PAGES);
        if (StringUtils.isBlank(focusTab) || StringUtils.isBlank(pages)) {
            return false;
        }
        // The map comes from JSON such as {"form":"p1","list":"p2"}; with the focus key "list",
        // only the page whose id is p2 gets true.
        Map<String, Object> tabPages = JSON.parseObject(pages, Map.class);
        // equals is called on this page's id, so a focus key that has no entry in the map gives
        // false rather than an exception.
        return getView().getPageId().equals(tabPages.get(focusTab));
    }

    /**
     * 本页签在设计器页签栏中的标识：主设计器页签对照中页面是本页面的那一项
     */
    @SuppressWarnings("unchecked")
    protected String getTabId() {
        IFormView mainView = getView().getParentView();
        // Unlike isFocusCurrentTab, a missing parent view and a blank map both lead to the same
        // null result.
        String pages = mainView == null ? null : mainView.getPageCache().get(TAB_PAGES);
        if (StringUtils.isBlank(pages)) {
            return null;
        }
        Map<String, Object> tabPages = JSON.parseObject(pages, Map.class);
        // Returns the first key whose value equals this page id; if several keys point to this
        // page, the result follows the parsed map's iteration order.
        for (Map.Entry<String, Object> tab : tabPages.entrySet()) {
            if (getView().getPageId().equals(tab.getValue())) {
                return tab.getKey();
            }
        }
        // Null when this page is not registered as any tab.
        return null;
    }

    /**
     * 把页签的属性设置并入设计器的设计内容（视图标识到视图数据，表单视图的数据含 formmeta、entitymeta）：
     * 每项设置（itemId、metaType 为 formmeta 或 entitymeta、propertyName、value）写到该元数据中 Id 为 itemId 的元素上
     */
    @SuppressWarnings("unchecked")
    protected void mergeFormMeta(Map<String, Object> proDesignerContent, List<? extends Map<String, Object>> propActions) {
        // Null content or null actions is a no-op; nothing is thrown.
        if (proDesignerContent == null || propActions == null) {
            return;
        }
        for (Map<String, Object> action : propActions) {
            // An action without metaType defaults to formmeta.
            String metaType = action.get("metaType") == null ? "formmeta" : action.get("metaType").toString();
            // Example with metaType formmeta: content.get("formmeta") is the form view map, which
            // has no Items, so the lookup goes one level down to view.get("formmeta"), which holds
            // the Items list.
            Object meta = proDesignerContent.get(metaType);
            // 设计内容按视图存放：表单视图的数据中再分表单元数据（formmeta）与实体元数据（entitymeta）
            if (meta instanceof Map && ((Map<String, Object>) meta).get("Items") == null) {
                meta = ((Map<String, Object>) meta).get(metaType);
            } else if (meta == null && proDesignerContent.get("formmeta") instanceof Map) {
                meta = ((Map<String, Object>) proDesignerContent.get("formmeta")).get(metaType);
            }
            // An action whose metadata has no Items list, including one with an unknown metaType,
            // is skipped silently.
            Object items = meta instanceof Map ? ((Map<String, Object>) meta).get("Items") : null;
            if (!(items instanceof List)) {
                continue;
            }
            for (Object item : (List<Object>) items) {
                // Every item whose Id equals itemId is updated, not just the first; with
                // Objects.equals, a null itemId matches items that have no Id.
                if (item instanceof Map && Objects.equals(((Map<String, Object>) item).get("Id"), action.get("itemId"))) {
                    ((Map<String, Object>) item).put(String.valueOf(action.get("propertyName")), action.get("value"));
                }
            }
        }
    }

    /** 主设计器页面缓存中：设计器全部视图（表单、列表、移动表单……）的当前设计内容（JSON） */
    private static final String ALL_METADATA = "cache_all_metadata";
    private static final String FORM_META = "formmeta";
    private static final String ENTITY_META = "entitymeta";
    private static final String ITEMS = "Items";

    /**
     * 页签所编辑的设计视图（formmeta、listmeta、mobmeta、moblistmeta），页签参数 metaMenuId，缺省为表单
     */
    protected String getMetaViewId(FormShowParameter showParameter) {
        Object menuId = showParameter.getCustomParam("metaMenuId");
        // A missing, empty or whitespace-only metaMenuId falls back to formmeta.
        return menuId == null || StringUtils.isBlank(menuId.toString()) ? FORM_META : menuId.toString();
    }

    /**
     * Overload that uses this page's own show parameter.
     */
    protected String getMetaViewId() {
        return getMetaViewId(getView().getFormShowParameter());
    }

    /**
     * 所设计表单的模型类型，页签参数 formModelType
     */
    protected String getFormModelType(FormShowParameter showParameter) {
        Object modelType = showParameter.getCustomParam("formModelType");
        // Null when the parameter was not passed; no default is applied here.
        return modelType == null ? null : modelType.toString();
    }

    /**
     * 所设计实体的模型类型：主设计器记下的实体模型类型，没有时同表单
     */
    protected String getEntityModelType(FormShowParameter showParameter) {
        IFormView mainView = getView().getParentView();
        String entityModelType = mainView == null ? null : mainView.getPageCache().get("entityModelType");
        // The main designer's cached value wins; only when it is blank or missing does the tab's
        // formModelType parameter apply, and that may itself be null.
        return StringUtils.isBlank(entityModelType) ? getFormModelType(showParameter) : entityModelType;
    }

    /**
     * 主设计器当前的设计内容：视图标识到该视图设计数据
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getProDesignerContent() {
        IFormView mainView = getView().getParentView();
        String json = mainView == null ? null : mainView.getPageCache().get(ALL_METADATA);
        // The JSON is parsed again on each call, so the returned map is a new object and changes
        // to it never reach the page cache.
        return StringUtils.isBlank(json) ? null : JSON.parseObject(json, Map.class);
    }

    /**
     * 一个设计视图的表单元素列表（设计器数据）。表单视图的数据中表单元数据在 formmeta 下，其余视图的数据即表单元数据
     */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> getFormItemMetaList(FormShowParameter showParameter, String metaViewId) {
        Map<String, Object> content = getProDesignerContent();
        Object view = content == null ? null : content.get(metaViewId);
        if (!(view instanceof Map)) {
            return null;
        }
        // Form view data keeps the form metadata under formmeta; the data of other views, such as
        // list or mobile, is the form metadata itself, so the view map is used directly.
        Object formMeta = ((Map<String, Object>) view).containsKey(FORM_META) ? ((Map<String, Object>) view).get(FORM_META) : view;
        return formMeta instanceof Map ? (List<Map<String, Object>>) ((Map<String, Object>) formMeta).get(ITEMS) : null;
    }

    /**
     * 一个设计视图当前的表单元数据，字段外观绑定到所设计实体当前的字段上
     */
    protected FormMetadata getFormMeta(FormShowParameter showParameter, String metaViewId) {
        List<Map<String, Object>> items = getFormItemMetaList(showParameter, metaViewId);
        if (items == null) {
            return null;
        }
        // The form is rebuilt from the cached items and then bound to the entity rebuilt from the
        // same cache, so fields resolve against the designer's unsaved entity.
        FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(items);
        // getEntityMeta returns null when the form view has no entitymeta items, and that null is
        // passed to bindEntityMetadata as it is.
        formMetadata.bindEntityMetadata(getEntityMeta(showParameter));
        return formMetadata;
    }

    /**
     * Uses this page's show parameter and the view named by its metaMenuId.
     */
    protected FormMetadata getFormMeta() {
        return getFormMeta(getView().getFormShowParameter(), getMetaViewId());
    }

    /**
     * 所设计实体当前的实体元数据（表单视图数据的 entitymeta）
     */
    @SuppressWarnings("unchecked")
    protected EntityMetadata getEntityMeta(FormShowParameter showParameter) {
        Map<String, Object> content = getProDesignerContent();
        // Entity metadata is always read from the formmeta view, whichever view this tab edits.
        Object view = content == null ? null : content.get(FORM_META);
        Object entityMeta = view instanceof Map ? ((Map<String, Object>) view).get(ENTITY_META) : null;
        List<Map<String, Object>> items = entityMeta instanceof Map ? (List<Map<String, Object>>) ((Map<String, Object>) entityMeta).get(ITEMS) : null;
        return items == null ? null : EntityMetadataUtil.getEntityMetadata(items);
    }

    protected EntityMetadata getEntityMeta() {
        return getEntityMeta(getView().getFormShowParameter());
    }

    /**
     * 设计器编辑的语言：主设计器切换后的语言，没有时为当前语言
     */
    protected Lang getEditLang() {
        IFormView mainView = getView().getParentView();
        String lang = mainView == null ? null : mainView.getPageCache().get("editLang");
        // Reads the value that switchLang stores after a successful switch.
        return StringUtils.isBlank(lang) ? RequestContext.get().getLang() : Lang.valueOf(lang);
    }

    /**
     * 主设计器切换编辑语言（执行其 switchlang 操作）；返回是否切换成功
     */
    protected boolean switchLang(Lang lang) {
        IFormView mainView = getView().getParentView();
        if (mainView == null) {
            return false;
        }
        OperateOption option = OperateOption.create();
        // The language reaches the main view's switchlang operation as the option variable lang.
        option.setVariableValue("lang", lang.toString());
        OperationResult result = mainView.invokeOperation("switchlang", option);
        if (result != null && result.isSuccess()) {
            // The cache is written only on success, so after a failed or null result getEditLang
            // keeps reporting the previous language.
            mainView.getPageCache().put("editLang", lang.toString());
            return true;
        }
        return false;
    }
}
