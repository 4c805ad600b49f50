/*
 * Builds the business-cloud and application tree that the guide pages show. buildTreeNodes narrows
 * the application records by extension type, by ISV, and by either one given application id or the
 * set from getHasDataAppIds. It then adds each application's master, loads the clouds and
 * applications into one map keyed by node id, and links each node to its parent. Nodes whose
 * parent is not in the map hang under a synthetic root. getCloudData and getAppData share that map
 * and must both run before the linking loop.
 */
package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.isv.ISVService;
import kd.bos.newdevportal.app.my.DevportalModelTypes;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizGuidTreeBuilder {

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String ISV = "isv";
    private static final String MASTER_ID = "masterid";
    private static final String ROOT_NODE = "rootNode";
    private static final String BIZ_CLOUD = "bizcloud";
    private static final String BOS_DEVPORTAL_BIZ_APP = "bos_devportal_bizapp";
    protected static final String KEY_KINGDEE = "kingdee";

    /**
     * 构建业务应用树
     * @param formView 表单视图，用于获取页面类型参数
     * @param bizAppId 业务应用id
     * @param isExt 是否扩展
     */
    protected TreeNode buildTreeNodes(IFormView formView, String bizAppId, boolean isExt) {
        List<QFilter> qfilters = new ArrayList<>(2);
        // 如果为True，表示应用只包含扩展需要的，只查询扩展来源为2的扩展服务应用id
        if (isExt) {
            qfilters.add(new QFilter(TYPE, "=", "2"));
        }

        // 过滤 ISV
        String isv = ISVService.getISVInfo().getId();
        // When the current ISV is kingdee, applications whose isv is kingdee or a single space
        // match; any other ISV matches only its own id.
        if (KEY_KINGDEE.equals(isv)){
            qfilters.add(new QFilter(ISV, "in", new String[]{KEY_KINGDEE, " "}));
        } else {
            qfilters.add(new QFilter(ISV, "=", isv));
        }

        // 过滤应用
        if(StringUtils.isNotBlank(bizAppId)){
            qfilters.add(new QFilter(ID, "=", bizAppId));
        }else {
            // 过滤应用
            qfilters.add(new QFilter(ID, "in",
                    this.getHasDataAppIds(formView, isExt)));
        }

        // 业务应用
        DynamicObjectCollection appObjects = QueryServiceHelper.query(BOS_DEVPORTAL_BIZ_APP,
                "id, bizcloud,masterid",
                qfilters.toArray(new QFilter[qfilters.size()]));
        // Masters are added to appIds so that an extension application finds its parent node;
        // cloudIds, however, come only from the queried applications, not from the masters added
        // here.
        Set<String> appIds = new HashSet<>(16);
        Set<String> cloudIds = new HashSet<>(16);
        for(DynamicObject app : appObjects){
            appIds.add((String)app.get(ID));
            cloudIds.add((String)app.get(BIZ_CLOUD));
            String masterId = app.getString(MASTER_ID);
            if (StringUtils.isNotBlank(masterId)){
                appIds.add(masterId);
            }
        }

        // 根结点
        TreeNode root = new TreeNode();
        root.setId(ROOT_NODE);
        root.setText(ResManager.loadKDString("\u4e1a\u52a1\u4e91", "BizGuidTreeBuilder_0",
                "bos-devportal-new-plugin"));
        root.setParentid("");
        root.setIsOpened(true);

        // 查找所有数据
        Map<String, TreeNode> allNodes = new HashMap<>(16);
        // 云数据，直接顶级节点{业务云}的下级数据
        this.getCloudData(allNodes, cloudIds);
        // 应用数据，加载所有业务云的下级
        this.getAppData(allNodes, appIds);

        // 渲染树结构
        for (TreeNode node : allNodes.values()){
            // A node whose parent id is missing from the map, for example an application with no
            // cloud or a master whose cloud was not loaded, is attached directly to the root.
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null){
                parentNode.addChild(node);
            } else {
                root.addChild(node);
            }
        }
        return root;
    }

    /**
     * 获取云数据
     */
    private List<TreeNode> getCloudData(Map<String, TreeNode> allNodes, Set<String> cloudIds) {
        List<TreeNode> cloudNode = new ArrayList<>(10);
        if (cloudIds == null || cloudIds.isEmpty()) {
            return cloudNode;
        }
        // Clouds are ordered by ascending sequence, and equal sequences compare as equal.
        String sortId = "sequence";
        Map<Object, DynamicObject> bizClouds = BusinessDataServiceHelper.loadFromCache(
                cloudIds.toArray(), "bos_devportal_bizcloud");
        List<DynamicObject> bizCloudList = new ArrayList<>(10);
        if (bizClouds != null){
            bizCloudList.addAll(bizClouds.values());
            Collections.sort(bizCloudList, new Comparator<DynamicObject>(){
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    int sequence1 = o1.getInt(sortId);
                    int sequence2  = o2.getInt(sortId);
                    if (sequence1 < sequence2){
                        return -1;
                    }else if(sequence1 == sequence2){
                        return 0;
                    }
                    return  1;
                }
            });
        }
        for(DynamicObject cloud : bizCloudList){
            TreeNode node = new TreeNode();
            node.setId(cloud.getString(ID));
            node.setParentid(ROOT_NODE);
            node.setText(cloud.getString(NAME));
            // Cloud nodes are marked non-checkable, while application nodes keep the default.
            node.setCheckable(false);
            cloudNode.add(node);
            allNodes.put(node.getId(), node);
        }
        return cloudNode;
    }

    /**
     * 获取应用数据
     */
    private List<TreeNode> getAppData(Map<String, TreeNode> allNodes, Set<String> appIds) {
        List<TreeNode> appNode = new ArrayList<>(10);
        if (appIds == null || appIds.isEmpty()) {
            return appNode;
        }
        Map<Object, DynamicObject> bizApps = BusinessDataServiceHelper
                .loadFromCache(appIds.toArray(), BOS_DEVPORTAL_BIZ_APP);
        for (DynamicObject app : bizApps.values()){
            String masterId = app.getString(MASTER_ID);
            DynamicObject cloud = app.getDynamicObject(BIZ_CLOUD);
            // An application with a masterid is parented on its master application; otherwise it
            // goes under its cloud, or under the root when it has no cloud, since "" matches no
            // node.
            String parentId = cloud == null ? "" : cloud.getString(ID);
            if (StringUtils.isNotBlank(masterId)){
                parentId = masterId;
            }
            TreeNode node = new TreeNode();
            node.setId(app.getString(ID));
            node.setParentid(parentId);
            node.setText(app.getString(NAME));
            appNode.add(node);
            allNodes.put(node.getId(), node);
        }
        return appNode;
    }

    /**
     * 获取拥有元数据的应用ids
     * @param isExt 是否是扩展
     */
    protected Set<String> getHasDataAppIds(IFormView formView, boolean isExt) {
        // A blank pageType falls back to the entity-object type, and its model types select which
        // metadata counts.
        String pageType =
                (String) formView.getFormShowParameter().getCustomParam("pageType");
        pageType = (StringUtils.isBlank(pageType)) ? PageType.EntityObject.getValue() : pageType;
        List<String> modelTypes = DevportalModelTypes.getModelTypesByType(pageType, false);
        List<QFilter> qFilters = new ArrayList();
        qFilters.add(new QFilter("modeltype", "in", modelTypes));// 按模型类型过滤元数据
        // Outside extension mode, only metadata whose masterid is "null" or a single space is
        // read.
        if(!isExt){
            qFilters.add(new QFilter(MASTER_ID, "in", new String[]{"null", " "}));
        }
        Map<Object, DynamicObject> bosFormMeta =  BusinessDataServiceHelper.loadFromCache("bos_formmeta",
                "bizappid,modeltype,basedatafield,isv,masterid,inheritpath",
                qFilters.toArray(new QFilter[qFilters.size()]), "number desc");
        Set<String> appIds = new HashSet<>(10);
        // A null result gives an empty set, so buildTreeNodes then filters on an empty id list.
        if (bosFormMeta == null){
            return  appIds;
        }
        for(Map.Entry<Object, DynamicObject> entry : bosFormMeta.entrySet()){
            DynamicObject form = entry.getValue();
            String bizAppId = form.getString("bizappid");
            if (StringUtils.isBlank(bizAppId)){
                continue;
            }
            appIds.add(bizAppId);
        }
        // 查询扩展应用
        Map<Object, DynamicObject> extApps =  BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZ_APP,
                ID, new QFilter[]{new QFilter(MASTER_ID, "in", appIds)});
        if (extApps != null){
            for (Map.Entry<Object, DynamicObject> entry : extApps.entrySet()){
                DynamicObject dynamicObject = entry.getValue();
                String id = dynamicObject.getString(ID);
                appIds.add(id);
            }
        }
        return  appIds;
    }
}
