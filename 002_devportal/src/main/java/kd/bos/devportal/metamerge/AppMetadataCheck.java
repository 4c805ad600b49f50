/*
 * Reports menus and function groups in the merged app metadata whose parent has disappeared,
 * collecting the results in a single CheckItem. An element with a non-blank parent id is flagged
 * only when three lookups all fail: the new metadata's id map, the new app element's own id, and
 * the old metadata through checkParentMenu or checkParentFunc. Each flagged element sets the
 * item's status to false and adds one localized line to its detail, so menu and group problems
 * build up in the same text.
 */
package kd.bos.devportal.metamerge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetadataCheck implements MergeCheck {
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    @Override
    public List<CheckItem> check(AppMetadata appMetadata, AppMetadata oldAppMetadata) {
        // Capacity one because exactly one CheckItem is ever added; checkMenu and checkFunction
        // both write into that same item.
        List<CheckItem> checkItems = new ArrayList<>(1);
        CheckItem item = new CheckItem();
        item.setName(ResManager.loadKDString("父子关系完整性", "DefaultCheck_6", BOS_DEVPORTAL_PLUGIN));
        item.setDescription(ResManager.loadKDString("父子关系完整性检查，如父级菜单被删除，子级菜单还存在", "AppMetadataCheck_0", BOS_DEVPORTAL_PLUGIN));
        // Order matters for the detail text: every menu line is added before any group line, since
        // both methods append.
        checkMenu(item, appMetadata, oldAppMetadata);
        checkFunction(item, appMetadata, oldAppMetadata);

        checkItems.add(item);
        return checkItems;
    }

    private void checkMenu(CheckItem item, AppMetadata appMetadata, AppMetadata oldAppMetadata){
        List<AppMenuElement> appMenus = appMetadata.getAppMenus();
        Map<String,AppMenuElement> mapMenus = appMetadata.getMapMenus();
        for (AppMenuElement element : appMenus) {
            if (StringUtils.isNotBlank(element.getParentId())) {
                String parentId = element.getParentId();
                AppMenuElement parentMenu = mapMenus.get(parentId);

                // The parent is missing from the new metadata's menu map; it may still be the app
                // itself or a menu kept in the old metadata.
                if (parentMenu == null) {
                    String id = appMetadata.getAppElement().getId();
                    // A parent id equal to the app element id marks a top-level menu and is never
                    // reported; when the app id is null, no orphan check happens for this element
                    // at all.
                    if (id!=null&&!id.equals(parentId)) {
                        if (!checkParentMenu(parentId, oldAppMetadata)) {

                            String name = element.getName().getLocaleValue();
                            // Status only ever goes to false here, so a single orphan fails the
                            // whole item, and no later element resets it.
                            item.setStatus(false);
                            // The arguments are the menu's localized name, its number and CRLF, so
                            // each orphan takes one line; two orphan menus give a detail of two
                            // lines.
                            String info = String.format(ResManager.loadKDString("菜单%1$s(%2$s)的父级菜单不存在%3$s", "AppMetadataCheck_1", BOS_DEVPORTAL_PLUGIN), name, element.getNumber(), "\r\n");
                            String detail = item.getDetail();
                            // Appends to the existing detail when there is one, otherwise starts
                            // it with this line.
                            if (StringUtils.isNotBlank(detail)) {
                                detail += info;
                            } else {
                                detail = info;
                            }
                            item.setDetail(detail);
                        }
                    }
                }
            }
        }
    }
    /**
     * Mirrors checkMenu for function packets, using getMapFuncs, the same app-id exemption and the
     * group message key.
     */
    private void checkFunction(CheckItem item, AppMetadata appMetadata, AppMetadata oldAppMetadata){
        List<AppFunctionPacketElement> functionPackets = appMetadata.getAppFunctionPackets();
        Map<String,AppFunctionPacketElement> mapFunctions = appMetadata.getMapFuncs();
        for (AppFunctionPacketElement element : functionPackets) {
            if (StringUtils.isNotBlank(element.getParentId())) {
                String parentId = element.getParentId();
                AppFunctionPacketElement parentFunc = mapFunctions.get(parentId);
                if (parentFunc == null) {
                    String id = appMetadata.getAppElement().getId();
                    if (id!=null&&!id.equals(parentId)) {
                        if (!checkParentFunc(parentId, oldAppMetadata)) {

                            String name = element.getName().getLocaleValue();
                            item.setStatus(false);
                            String info = String.format(ResManager.loadKDString("分组%1$s(%2$s)的父级分组不存在%3$s", "AppMetadataCheck_2", BOS_DEVPORTAL_PLUGIN), name, element.getNumber(), "\r\n");
                            String detail = item.getDetail();
                            if (StringUtils.isNotBlank(detail)) {
                                detail += info;
                            } else {
                                detail = info;
                            }
                            item.setDetail(detail);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the parent exists in the old metadata as a menu or equals the old app id; with no
     * old metadata it returns false, so every unresolved parent is reported.
     */
    private boolean checkParentMenu(String parentId, AppMetadata oldAppMetadata){
        if (oldAppMetadata==null){
            return false;
        }
        Map<String, AppMenuElement> mapMenus = oldAppMetadata.getMapMenus();
        AppMenuElement element = mapMenus.get(parentId);
        if (element!=null){
            return true;
        }
        String id = oldAppMetadata.getAppElement().getId();
        if (id!=null&&id.equals(parentId)) {
            return true;
        }
        return false;
    }
    /**
     * Same rule as checkParentMenu, but it looks in the old metadata's function-packet map.
     */
    private boolean checkParentFunc(String parentId, AppMetadata oldAppMetadata){
        if (oldAppMetadata==null){
            return false;
        }
        Map<String,AppFunctionPacketElement> mapFunctions = oldAppMetadata.getMapFuncs();
        AppFunctionPacketElement element = mapFunctions.get(parentId);
        if (element!=null){
            return true;
        }
        String id = oldAppMetadata.getAppElement().getId();
        if (id!=null&&id.equals(parentId)) {
            return true;
        }
        return false;
    }

}
