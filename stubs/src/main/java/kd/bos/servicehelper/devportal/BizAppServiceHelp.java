// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

/** Apps (bos_devportal_bizapp) and the forms that belong to them (bos_formmeta.bizappid). */
public class BizAppServiceHelp {
    public static DynamicObject getBizAppByID(String appId) { return Store.get().find("bos_devportal_bizapp", appId); }

    public static String getSVNPathByAppId(String appId) {
        DynamicObject app = getBizAppByID(appId);
        return app == null ? null : app.getString("svnpath");
    }

    public static String getAppIdByFormNum(String formNum) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid", new QFilter[] {new QFilter("number", "=", formNum)});
        return form == null ? null : form.getString("bizappid");
    }
    /** The app (bos_devportal_bizapp row) a page (bos_formmeta row with bizappid) belongs to. */
    public static DynamicObject getBizAppByFormID(String formId) {
        DynamicObject form = Store.get().find("bos_formmeta", formId);
        return form == null ? null : Store.get().find("bos_devportal_bizapp", form.getString("bizappid"));
    }

    /** All apps: id, number, name, type, masterid, bizcloud (its id), dbroute. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAllBizApps() {
        return kd.bos.servicehelper.QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,type,masterid,bizcloud,dbroute", null);
    }

    /** The ids of the cloud's apps. */
    public static java.util.List<String> getAppsIdByCloudId(String cloudId) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (DynamicObject app : kd.bos.servicehelper.QueryServiceHelper.query("bos_devportal_bizapp", "id",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("bizcloud", "=", cloudId)})) {
            ids.add(app.getString("id"));
        }
        return ids;
    }


    /** The id of the app with the number, from the store's apps (entity "bos_devportal_bizapp"); null when none. */
    public static String getAppIdByAppNumber(String number) {
        for (kd.bos.dataentity.entity.DynamicObject app : standin.Store.get().rows("bos_devportal_bizapp")) {
            if (number.equals(app.getString("number"))) return String.valueOf(app.getPkValue());
        }
        return null;
    }
    /** The apps of the cloud shown in the runtime console, as JSON {"id", "number", "name"}. */
    public static java.util.List<String> getRuntimeMainConsoleInfoByCloudId(String cloudId) {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (DynamicObject app : standin.Rows.select("bos_devportal_bizapp", new QFilter[] {new QFilter("bizcloud", "=", cloudId)}, "sequence", 0)) {
            com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
            o.put("id", app.getString("id"));
            o.put("number", app.getString("number"));
            o.put("name", app.getLocaleString("name").getLocaleValue());
            list.add(o.toJSONString());
        }
        return list;
    }

    /** The apps of the cloud: id, number, name, type, masterid. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
        return kd.bos.servicehelper.QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,type,masterid",
                new QFilter[] {new QFilter("bizcloud", "=", cloudId)});
    }

    /** The tree of clouds (data "cloud") and, at level "app", their apps (data "app") under a root (data "root"). */
    public static kd.bos.entity.tree.TreeNode getRuntimeSubsysTree(String cloudId, String appId, String isv, String level) {
        kd.bos.entity.tree.TreeNode root = new kd.bos.entity.tree.TreeNode("", "0", "");
        root.setData("root");
        for (DynamicObject cloud : kd.bos.servicehelper.QueryServiceHelper.query("bos_devportal_bizcloud", "id,name", null, "sequence")) {
            if (cloudId != null && !cloudId.equals(cloud.getString("id"))) continue;
            kd.bos.entity.tree.TreeNode cloudNode = new kd.bos.entity.tree.TreeNode(root.getId(), cloud.getString("id"), cloud.getString("name"));
            cloudNode.setData("cloud");
            if ("app".equalsIgnoreCase(level)) {
                for (DynamicObject app : kd.bos.servicehelper.QueryServiceHelper.query("bos_devportal_bizapp", "id,name",
                        new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("bizcloud", "=", cloud.getString("id"))}, "sequence")) {
                    if (appId != null && !appId.equals(app.getString("id"))) continue;
                    kd.bos.entity.tree.TreeNode appNode = new kd.bos.entity.tree.TreeNode(cloudNode.getId(), app.getString("id"), app.getString("name"));
                    appNode.setData("app");
                    cloudNode.addChild(appNode);
                }
            }
            root.addChild(cloudNode);
        }
        return root;
    }



    private static kd.bos.entity.tree.TreeNode subsysTree(QFilter[] appFilters) {
        kd.bos.entity.tree.TreeNode root = new kd.bos.entity.tree.TreeNode("", "rootNode", "", "root");
        java.util.Map<String, kd.bos.entity.tree.TreeNode> clouds = new java.util.LinkedHashMap<>();
        for (DynamicObject cloud : standin.Rows.select("bos_devportal_bizcloud", null, "sequence", 0)) {
            kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode("rootNode", cloud.getString("id"), cloud.getString("name"), "cloud");
            clouds.put(node.getId(), node);
            root.addChild(node);
        }
        for (DynamicObject app : standin.Rows.select("bos_devportal_bizapp", appFilters, "number", 0)) {
            Object cloudId = standin.Rows.value(app, "bizcloud.id");
            kd.bos.entity.tree.TreeNode cloud = clouds.get(cloudId == null ? app.getString("bizcloud") : cloudId.toString());
            if (cloud != null) cloud.addChild(new kd.bos.entity.tree.TreeNode(cloud.getId(), app.getString("id"), app.getString("name"), "app"));
        }
        return root;
    }
    /**
     * The system's (original, type "0") deployed apps per cloud, one JSON text per cloud:
     * {"cloudinfo": {"id","name","number"}, "appsinfo": [JSON text {"id","number","name": {"zh_CN": name}}]}.
     */
    public static java.util.List<String> getSysAppsRuntimeInfoGroupByCloud() {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (DynamicObject cloud : standin.Rows.select("bos_devportal_bizcloud", null, "sequence", 0)) {
            com.alibaba.fastjson.JSONArray apps = new com.alibaba.fastjson.JSONArray();
            for (DynamicObject app : standin.Rows.select("bos_devportal_bizapp", new QFilter[] {new QFilter("bizcloud", "=", cloud.getString("id")),
                    new QFilter("type", "=", "0"), new QFilter("deploystatus", "=", "2")}, "number", 0)) {
                com.alibaba.fastjson.JSONObject a = new com.alibaba.fastjson.JSONObject();
                a.put("id", app.getString("id"));
                a.put("number", app.getString("number"));
                a.put("name", java.util.Collections.singletonMap("zh_CN", app.getString("name")));
                apps.add(a.toJSONString());
            }
            com.alibaba.fastjson.JSONObject info = new com.alibaba.fastjson.JSONObject();
            info.put("id", cloud.getString("id"));
            info.put("name", cloud.getString("name"));
            info.put("number", cloud.getString("number"));
            com.alibaba.fastjson.JSONObject one = new com.alibaba.fastjson.JSONObject();
            one.put("cloudinfo", info);
            one.put("appsinfo", apps);
            list.add(one.toJSONString());
        }
        return list;
    }

    /** The app's runtime info as JSON text {"id","number","name","cloudId","cloudNum"}; null when no app has the number. */
    public static String getAppRuntimeInfo(String appNumber) {
        for (DynamicObject app : Store.get().rows("bos_devportal_bizapp")) {
            if (!String.valueOf(appNumber).equals(app.getString("number"))) continue;
            Object cloudId = standin.Rows.value(app, "bizcloud.id");
            String cloud = cloudId == null ? app.getString("bizcloud") : cloudId.toString();
            DynamicObject cloudRow = cloud == null ? null : Store.get().find("bos_devportal_bizcloud", cloud);
            com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
            o.put("id", app.getString("id"));
            o.put("number", app.getString("number"));
            o.put("name", app.getString("name"));
            o.put("cloudId", cloud);
            o.put("cloudNum", cloudRow == null ? null : cloudRow.getString("number"));
            return o.toJSONString();
        }
        return null;
    }

    /** The tree of clouds (data "cloud") and all their apps (data "app") under a root "rootNode" (data "root"). */
    public static kd.bos.entity.tree.TreeNode getSubsysTree(String a, String b, String c, String level, boolean x, boolean y, boolean z) {
        return subsysTree(null);
    }
    /**
     * The tree of clouds (bos_devportal_bizcloud rows with the ids) and below each its apps
     * (bos_devportal_bizapp rows with the ids and that "bizcloud"); null ids: all.
     */
    public static kd.bos.entity.tree.TreeNode getSubsysTree(Object cloudIds, Object appIds, Object filter, String level, boolean withUnit,
                                       boolean onlyDev, boolean withExt) {
        // the ids as arrays (String[]); calls with no ids take the overload with texts
        java.util.List<String> clouds = cloudIds == null ? null : java.util.Arrays.asList((String[]) cloudIds);
        java.util.List<String> apps = appIds == null ? null : java.util.Arrays.asList((String[]) appIds);
        kd.bos.entity.tree.TreeNode root = new kd.bos.entity.tree.TreeNode("", "root", "root", "root");
        for (DynamicObject cloud : Store.get().rows("bos_devportal_bizcloud")) {
            if (clouds != null && !clouds.contains(cloud.getString("id"))) continue;
            kd.bos.entity.tree.TreeNode cloudNode = new kd.bos.entity.tree.TreeNode("root", cloud.getString("id"), cloud.getString("name"), "cloud");
            for (DynamicObject app : Store.get().rows("bos_devportal_bizapp")) {
                Object appCloud = standin.Rows.value(app, "bizcloud.id");
                if (!cloud.getString("id").equals(appCloud == null ? app.getString("bizcloud") : appCloud.toString())
                        || (apps != null && !apps.contains(app.getString("id")))) continue;
                cloudNode.addChild(new kd.bos.entity.tree.TreeNode(cloud.getString("id"), app.getString("id"), app.getString("name"), "app"));
            }
            root.addChild(cloudNode);
        }
        return root;
    }
    /**
     * The tree of clouds (and at level "app" their apps), kept to the given clouds and apps (String[]) when they are
     * given; typed Object so that a call with nulls still means the String form above.
     */
    public static kd.bos.entity.tree.TreeNode getRuntimeSubsysTree(Object cloudIdArray, Object appIdArray, String isv, String level) {
        String[] cloudIds = (String[]) cloudIdArray;
        String[] appIds = (String[]) appIdArray;
        kd.bos.entity.tree.TreeNode root = getRuntimeSubsysTree((String) null, (String) null, isv, level);
        if (cloudIds != null && cloudIds.length > 0) root.getChildren().removeIf(c -> !java.util.Arrays.asList(cloudIds).contains(c.getId()));
        if (appIds != null && appIds.length > 0) for (kd.bos.entity.tree.TreeNode c : root.getChildren()) if (c.getChildren() != null) c.getChildren().removeIf(a -> !java.util.Arrays.asList(appIds).contains(a.getId()));
        return root;
    }
    /** The apps of the clouds: id, number, name, bizcloud, ordered by sequence. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAllBizAppsByCloudID(java.util.List<String> cloudIds) {
        return kd.bos.servicehelper.QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,bizcloud",
                new QFilter[] {new QFilter("bizcloud", "in", cloudIds)}, "sequence");
    }
    /**
     * The custom control schemes of an app: rows of bos_customctlschema with its bizappid, each as
     * {schemaId, schemaName, isvId, moduleId, fileInfo (the files of the scheme in the file service)}.
     */
    public static java.util.List<java.util.Map<String, Object>> getCustomerCtlResourcesByAppId(String appId) {
        java.util.List<java.util.Map<String, Object>> result = new java.util.ArrayList<>();
        for (DynamicObject row : Store.get().rows("bos_customctlschema")) {
            if (!String.valueOf(appId).equals(row.getString("bizappid"))) continue;
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("schemaId", row.getString("id"));
            m.put("schemaName", row.getString("name"));
            m.put("isvId", row.getString("isv"));
            m.put("moduleId", row.getString("moduleid"));
            Object files = row.get("fileinfo");
            m.put("fileInfo", files instanceof String ? com.alibaba.fastjson.JSON.parseArray((String) files) : files);
            result.add(m);
        }
        return result;
    }
    /** The apps of a cloud, each as JSON text of its id, number and name. */
    public static java.util.List<String> getAppsDesigntimeInfo(String cloudId) {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (DynamicObject app : getAllBizAppsByCloudID(cloudId)) {
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("id", app.getString("id"));
            m.put("number", app.getString("number"));
            m.put("name", app.getString("name"));
            list.add(com.alibaba.fastjson.JSON.toJSONString(m));
        }
        return list;
    }
    /** The app's function packets (business units): the store's "bos_devp_metadataunit" rows of the app. */
    public static java.util.List<kd.bos.entity.devportal.AppFunctionPacketElement> getAllAppFunctionPacketsByAppID(String appId) {
        java.util.List<kd.bos.entity.devportal.AppFunctionPacketElement> list = new java.util.ArrayList<>();
        for (DynamicObject r : Store.get().rows("bos_devp_metadataunit")) {
            // the unit's app: "bizapp" as the app metadata keeps it ("bizappid" in some data)
            if (appId == null || !appId.equals(r.get("bizapp") != null ? r.getString("bizapp") : r.getString("bizappid"))) continue;
            kd.bos.entity.devportal.AppFunctionPacketElement e = new kd.bos.entity.devportal.AppFunctionPacketElement();
            e.setId(r.getString("id"));
            e.setNumber(r.getString("number"));
            e.setName(new kd.bos.dataentity.entity.LocaleString(r.getString("name")));
            list.add(e);
        }
        return list;
    }
    /** An extension app of the app (a new bos_devportal_bizapp row with it as parent). */
    public static void createExtAppMetadata(String appId, String extAppId) {
        DynamicObject app = Store.get().find("bos_devportal_bizapp", appId);
        DynamicObject ext = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_devportal_bizapp"), extAppId);
        if (app != null) { ext.set("number", app.getString("number") + "_ext"); ext.set("name", app.get("name")); ext.set("bizcloud", app.get("bizcloud")); }
        ext.set("parent", appId);
        ext.set("type", "2");
        ext.set("isv", kd.bos.isv.ISVService.getISVInfo().getId());
        Store.get().save("bos_devportal_bizapp", ext);
    }
}
