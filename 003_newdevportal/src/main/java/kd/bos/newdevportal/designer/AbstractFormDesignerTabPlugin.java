package kd.bos.newdevportal.designer;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单设计器页签插件的基类：把主设计器发来的页签事件分派到各个处理方法，子类按需覆盖
 */
public abstract class AbstractFormDesignerTabPlugin extends AbstractFormPlugin implements IDesignerSubPagePlugin {

    /** 主设计器页面缓存中：当前页签的标识、页签标识到页面 pageId 的对照（JSON） */
    private static final String FOCUS_PAGE = "proformdesigner.designerbar.focuspage";
    private static final String TAB_PAGES = "proformdesigner.designerbar.page";

    @Override
    public void fireEvent(DesignerTabEvent e) {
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
        Map<String, Object> tabPages = JSON.parseObject(pages, Map.class);
        return getView().getPageId().equals(tabPages.get(focusTab));
    }

    /**
     * 本页签在设计器页签栏中的标识：主设计器页签对照中页面是本页面的那一项
     */
    @SuppressWarnings("unchecked")
    protected String getTabId() {
        IFormView mainView = getView().getParentView();
        String pages = mainView == null ? null : mainView.getPageCache().get(TAB_PAGES);
        if (StringUtils.isBlank(pages)) {
            return null;
        }
        Map<String, Object> tabPages = JSON.parseObject(pages, Map.class);
        for (Map.Entry<String, Object> tab : tabPages.entrySet()) {
            if (getView().getPageId().equals(tab.getValue())) {
                return tab.getKey();
            }
        }
        return null;
    }

    /**
     * 把页签的属性设置并入设计器的设计内容：每项设置（itemId、metaType 为 formmeta 或 entitymeta、propertyName、value）
     * 写到该元数据中 Id 为 itemId 的元素上
     */
    @SuppressWarnings("unchecked")
    protected void mergeFormMeta(Map<String, Object> proDesignerContent, List<? extends Map<String, Object>> propActions) {
        if (proDesignerContent == null || propActions == null) {
            return;
        }
        for (Map<String, Object> action : propActions) {
            Object metaType = action.get("metaType");
            Object meta = proDesignerContent.get(metaType == null ? "formmeta" : metaType.toString());
            Object items = meta instanceof Map ? ((Map<String, Object>) meta).get("Items") : null;
            if (!(items instanceof List)) {
                continue;
            }
            for (Object item : (List<Object>) items) {
                if (item instanceof Map && Objects.equals(((Map<String, Object>) item).get("Id"), action.get("itemId"))) {
                    ((Map<String, Object>) item).put(String.valueOf(action.get("propertyName")), action.get("value"));
                }
            }
        }
    }
}
