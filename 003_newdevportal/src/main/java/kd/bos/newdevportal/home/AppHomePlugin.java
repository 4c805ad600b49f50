/*
 * Portal home plugin that adjusts the header after binding and opens pages when a menu tree node
 * is clicked. afterBindData hides header features and, outside Chinese locales, swaps the title
 * image. treeMenuClick treats node ids ending in "&qing" as qing analysis menus read from the page
 * cache and hands them to OpenPageUtils.openApp; other nodes are looked up as app menus and passed
 * to openMenu. openMenu builds a FormShowParameter through createShowFormParameter, which copies
 * menu parameters onto its fields by reflection in exeClass. It then either reactivates an already
 * open page, keyed by menu id plus root page id, or shows a new one.
 */
package kd.bos.newdevportal.home;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.newdevportal.util.NotificationUtils;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.portal.util.OpenPageUtils;

/**
 * 开发者门户插件
 */
public class AppHomePlugin extends BizAppHomePlugin {

    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first, so the header settings below are applied on top of it.
        super.afterBindData(e);
        // 开发者门户隐藏签到、帮助
        Map<String, Object> map =new HashMap<>();
        map.put("showTeamWork", false);
        map.put("showInsight", false);
        map.put("showHelp", false);
        // These three flags are pushed into the metadata of the "_submaintab_" control to switch
        // those header features off.
        this.getView().updateControlMetadata("_submaintab_", map);

        // 开发者门户门户头部标题图
        if (RequestContext.get().getLang() != Lang.zh_CN && RequestContext.get().getLang() != Lang.zh_TW) {
            Image image = this.getControl("imageap1");
            image.setUrl("/images/pc/other/Dev_platform_en.png");
        }
    }

    /**
     * Builds the show parameter for formNumber, changing the parameter map in place. parameterType
     * picks the list or form branch, and map supplies an openType fallback. parameter may be null,
     * in which case the result keeps its default open style and gets no custom params.
     */
    private static FormShowParameter createShowFormParameter(String formNumber, String parameterType, Map<String, Object> parameter, Map<String, Object> map) {
        FormShowParameter sp;
        // The list branch tags the map with type=list and, when no billFormId is given, fills it
        // with formNumber if the form's entity is a bill entity.
        if (parameterType.equalsIgnoreCase("ListShowParameter") && Objects.nonNull(parameter)) {
            //List页面传参处理
            parameter.put("type", "list");
            String billFormId = (String) parameter.get("billFormId");
            if(billFormId == null) {
                String entityId = FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
                // An entity type id of "empty" means the form has no entity to inspect, so
                // billFormId is left unset.
                if(!"empty".equalsIgnoreCase(entityId)) {
                    MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
                    if(dt instanceof BillEntityType) {

                        parameter.put("billFormId", formNumber);
                    }
                }
            }
            sp = FormShowParameter.createFormShowParameter(parameter);
        } else {
            //表单的formId是必传参数
            if (Objects.nonNull(parameter) && parameter.get("formId") == null) {
                parameter.put("formId", formNumber);
            }
            sp = FormShowParameter.createFormShowParameter(parameter);
        }
        // Menu values are copied onto matching fields before the null check, and that copy is
        // skipped when parameter is null.
        setParameterValue(sp, parameter);
        if(Objects.isNull(parameter)) {
            return sp;
        }
        // "1" opens modal with no title and "0" opens in the "_submaintab_" tab. Any other or
        // missing value falls back to map's openType: exactly "Modal" gives modal, and anything
        // else, including null, gives a new tab in "_submaintab_".
        String isModal = (String)parameter.get("isModal");
        if("1".equals(isModal)) {
            // 对应“否“
            sp.getOpenStyle().setShowType(ShowType.Modal);
            sp.setShowTitle(false);
        } else if("0".equals(isModal)) {
            // 对应“是”
            sp.getOpenStyle().setShowType(ShowType.NewTabPage);
            sp.getOpenStyle().setTargetKey("_submaintab_");
        } else {
            Object openType = null;

            if (map != null) {
                openType = map.get("openType");
            }
            String openTypeStr = null;
            if (openType != null) {
                openTypeStr = openType.toString();
            }

            if ("Modal".equals(openTypeStr)) {
                sp.getOpenStyle().setShowType(ShowType.Modal);
            } else {
                sp.getOpenStyle().setShowType(ShowType.NewTabPage);
                sp.getOpenStyle().setTargetKey("_submaintab_");
            }
        }

        // The whole map, including any type, billFormId or formId added above, becomes the page's
        // custom params.
        sp.setCustomParams(parameter);
        return sp;
    }


    /**
     * 设置参数
     *
     * @param showParameter
     * @param params
     */
    private static void setParameterValue(FormShowParameter showParameter, Map<String, Object> params) {
        // A null map does nothing. Any exception from the reflective copy is swallowed, so fields
        // set before the failure keep their values and the remaining fields are skipped.
        if (params != null) {
            Class<?> clazz = showParameter.getClass();
            try {
                exeClass(showParameter, params, clazz);
            } catch (Exception e) {
                // 忽略设置参数异常
            }
        }
    }

    /**
     * Recursively fills fields of showParameter declared in clazz and then in each superclass,
     * matching map keys to field names case-insensitively. For each field, the first matching key
     * is used.
     */
    private static void exeClass(FormShowParameter showParameter, Map<String, Object> params, Class<?> clazz) throws IllegalArgumentException, IllegalAccessException, IOException, SecurityException {

        // Reaching Object ends the walk up the class hierarchy.
        if (clazz == Object.class) return;

        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            // Needed so private fields of the parameter classes can be written.
            field.setAccessible(true);

            String fieldName = field.getName();
            // The generic type name drives the suffix checks below, e.g. "java.lang.String", "int"
            // or "java.util.Map<java.lang.String, java.lang.Object>".
            String type = field.getGenericType().getTypeName(); // 数据类型

            Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                String pName = entry.getKey();

                // A status value must be a String holding an integer; for example, "1" is parsed
                // and mapped through OperationStatus.forValue(1). A non-String value throws, which
                // ends the copy.
                if (pName.equalsIgnoreCase("status") && fieldName.equalsIgnoreCase(pName)) {
                    int paramValue = Integer.parseInt((String) entry.getValue());
                    field.set(showParameter, OperationStatus.forValue(paramValue));
                    break;
                }
                else if (pName.equalsIgnoreCase("listFilterParameter") && fieldName.equalsIgnoreCase(pName)) {
                    String paramValue = (String) params.get(pName);

                    // 设置listFilterParameter自定义过滤条件
                    ListFilterParameter filterParameter = new ListFilterParameter();
                    filterParameter.setQFilter(paramValue);

                    field.set(showParameter, filterParameter);
                    break;
                }
                else if (fieldName.equalsIgnoreCase(pName)) {

                    // Values that are neither a LinkedHashMap nor a String leave this empty.
                    // Numeric parsing of "" then throws and stops the whole copy through
                    // setParameterValue's catch.
                    String paramValue = "";

                    if (params.get(pName) instanceof LinkedHashMap) {
                        // 菜单参数配置为国际化时
                        LinkedHashMap paramLinkedHashMap = (LinkedHashMap) params.get(pName);
                        LocaleString captionName = LocaleString.fromMap(paramLinkedHashMap);
                        String captionLocalName = captionName.getLocaleValue();

                        paramValue = captionLocalName;
                    } else if (params.get(pName) instanceof String) {
                        paramValue = (String) params.get(pName);
                    }

                    // Checks run in order on the type-name suffix. Boolean.parseBoolean gives
                    // false for anything but "true" in any case, and a type matching no branch
                    // leaves the field unchanged.
                    if (type.endsWith("Object")) {
                        field.set(showParameter, paramValue);
                    } else if (type.endsWith("String")) {
                        field.set(showParameter, paramValue);
                    } else if (type.endsWith("int") || type.endsWith("Integer")) {
                        field.set(showParameter, Integer.parseInt(paramValue));
                    } else if (type.endsWith("double") || type.endsWith("Double")) {
                        field.set(showParameter, Double.parseDouble(paramValue));
                    } else if (type.endsWith("boolean") || type.endsWith("Boolean")) {
                        field.set(showParameter, Boolean.parseBoolean(paramValue));
                    } else if (type.endsWith("float") || type.endsWith("Float")) {
                        field.set(showParameter, Float.parseFloat(paramValue));
                    } else if (type.endsWith("short") || type.endsWith("Short")) {
                        field.set(showParameter, Short.parseShort(paramValue));
                    } else if (type.endsWith("long") || type.endsWith("Long")) {
                        field.set(showParameter, Long.parseLong(paramValue));
                    } else if (type.endsWith("byte") || type.endsWith("Byte")) {
                        field.set(showParameter, Byte.parseByte(paramValue));
                    } else if (type.endsWith("Map<java.lang.String, java.lang.Object>")) {
                        // A Map<String,Object> field receives the value parsed as JSON.
                        field.set(showParameter, SerializationUtils.fromJsonString(paramValue, Map.class));
                    }
                    // The key scan stops after the first name match, even when no type branch
                    // applied.
                    break;
                }
            }
        }

        // Recursing into the superclass fills inherited fields too; fields of the subclass are
        // handled before those of its parents.
        Class<?> clazzs = clazz.getSuperclass();
        exeClass(showParameter, params, clazzs);

    }


    @Override
    public void treeMenuClick(TreeNodeEvent evt) {
        // appid参数应该是内置参数要不要额外放到pageCache中
        String appID = (String) getView().getFormShowParameter().getCustomParam("appid");
        String checkedNodeID = evt.getNodeId().toString();
        // For example, "123&qing" becomes menu id "123".
        if(checkedNodeID.endsWith("&qing")){
            checkedNodeID = checkedNodeID.split("&")[0];
            //轻分析菜单
            JSONArray qingMenus = JSONArray.parseArray(getPageCache().get("qingmenus"));
            if(StringUtils.isNotBlank(qingMenus)){
                for(int i =0;i<qingMenus.size();i++){
                    JSONObject qingObj = qingMenus.getJSONObject(i);
                    String formNumber = qingObj.getString("formNumber");
                    String qingMenuId = qingObj.getString("qingMenuId");
                    String qingMenuName = qingObj.getString("qingMenuName");
                    String formParams = qingObj.getString("formParams");

                    FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
                    //查询动态表单时，需加Null值处理
                    if(formConfig==null && StringUtils.isNotBlank(qingMenuId) && checkedNodeID.equals(qingMenuId)){
                        getView().showTipNotification(
                                String.format(ResManager.loadKDString("没有找到轻分析动态编码为“%s”的动态表单，请前往轻分析动态表单管理中维护。",
                                "AppHomePlugin_0",BOS_DEVPORTAL_NEW_PLUGIN,new Object[0]), formNumber));
                        return;
                    }

                    if(StringUtils.isNotBlank(qingMenuId) && checkedNodeID.equals(qingMenuId)){
                        if (StringUtils.isBlank(formNumber)) {
                            getView().showTipNotification(ResManager.loadKDString("没有设置轻分析菜单对应的页面，请前往轻分析菜单管理中维护",
                                    "BizAppHomePlugin_5",
                                    "bos-portal-plugin", new Object[0]));
                            return;
                        }

                        // formParams is passed on as its raw string, with parametertype, openType
                        // and permItem left null.
                        Map<String,Object> map = new HashMap<>();
                        map.put("view",getView());
                        map.put("formnumber",formNumber);
                        map.put("parameter",formParams);
                        map.put("menuname",qingMenuName);
                        map.put("parametertype",null);
                        map.put("openType",null);
                        map.put("permItem",null);

                        OpenPageUtils.openApp(appID, checkedNodeID , map,getView());
                    }
                }
            }

        }else{
            //普通菜单
            AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appID, checkedNodeID);
            if (menu == null) {
                getView().showTipNotification(ResManager.loadKDString("查询菜单信息失败", "BizAppHomePlugin_6", "bos-portal-plugin", new Object[0]));
                return;
            }
            String formId = menu.getFormId();
            if (StringUtils.isBlank(formId)) {
                getView().showTipNotification(ResManager.loadKDString("没有绑定菜单对应的页面，请前往开发者门户菜单管理中设置！", "BizAppHomePlugin_7", "bos-portal-plugin", new Object[0]));
                return;
            }

            Map<String,Object> map = new HashMap<>();
            map.put("view",getView());
            map.put("formnumber",formId);
            map.put("parametertype",menu.getParamType());
            // The parsed JSON object is turned back into text in openMenu through toString and
            // parsed again as a Map there.
            map.put("parameter",JSONArray.parseObject(menu.getParams()));
            map.put("menuname",menu.getName());
            map.put("openType",menu.getOpenType());
            map.put("permItem",menu.getPermission());
            // 将打开表单简单化
            openMenu(appID, checkedNodeID , map, this.getView());


        }

    }

    /**
     * 打开菜单
     *
     * @param checkedNodeID
     */
    private void openMenu(String appID, String checkedNodeID, Map<String,Object> map, IFormView view) {
        // 如果是报表、单据列表等没有parameterType，则为空的情况，不能解析成异常的情况
        String parameterType = "";
        // A missing parametertype selects the form branch of createShowFormParameter.
        Object objParamType = map.get("parametertype");
        if (objParamType == null) {
            parameterType = "FormShowParameter";
        } else {
            parameterType = objParamType.toString();
        }

        // Starting from an empty map means createShowFormParameter never receives null from here.
        // A blank parameter string therefore still yields formId = formNumber and the open-style
        // logic.
        Map<String, Object> parameter = new HashMap<>();
        Object parameterStr = map.get("parameter");
        if (StringUtils.isNotBlank(parameterStr)) {
            parameter = (Map<String, Object>) SerializationUtils.fromJsonString(parameterStr.toString(), Map.class);
        }
        String formNumber = (String)map.get("formnumber");

        FormShowParameter fsp = createShowFormParameter(formNumber, parameterType, parameter, map);
        // 重新设置有权限？该参数会根据form去权限控制有可能是false
        fsp.setHasRight(true);
        fsp.setAppId(appID);

        // A "customparameters" entry replaces the custom params wholesale, including those set
        // from the menu parameters.
        Map<String, Object> params = (Map<String, Object>)map.get("customparameters");
        if (params != null) {
            fsp.setCustomParams(params);
        }


        // 设置最小化的参数
        Map<String, Object> customMap = fsp.getCustomParams();
        if (customMap == null) {
            customMap = new HashMap<>();
        }
        // appid is added to the custom params on every open, creating the map if needed.
        customMap.put("appid", appID);
        fsp.setCustomParams(customMap);
        AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfo(appID, checkedNodeID);
        String menuId = appMenuInfo == null ? "" : appMenuInfo.getId();
        // A menu whose openType is "Modal" forces modal display, overriding what
        // createShowFormParameter chose; an unknown menu gives menuId "" and no override.
        if (appMenuInfo != null && "Modal".equals(appMenuInfo.getOpenType())) {
            fsp.getOpenStyle().setShowType(ShowType.Modal);
        }

        String rootPageId = getView().getFormShowParameter().getRootPageId();

        // 判断如果是同一菜单打开多个页面，菜单采用不同的pageId存值
        String menuPageId = menuId + rootPageId;
        IFormView formView = SessionManager.getCurrent().getViewNoPlugin(menuPageId);

        // An already open page for this menu is activated and refreshed instead of opening a
        // second copy.
        if (formView != null) {
            getView().getView(menuPageId).activate();
            getView().sendFormAction(getView().getView(menuPageId));
        } else {
            fsp.setPageId(menuPageId);

            // The page id is fixed before showing, and closing fires the "TabClose" callback on
            // this plugin.
            CloseCallBack callBack = new CloseCallBack(this, "TabClose");
            fsp.setCloseCallBack(callBack);
            // The notification replaces the page only when the form is in the list below and
            // NotificationUtils.isTobeContinued is set.
            if (isToBeContinued(fsp) && NotificationUtils.isTobeContinued) {
                NotificationUtils.showToBeContinuedNotification(this.getView());
            } else {
                getView().showForm(fsp);
            }
        }
    }
    /**
     * 校验是否列表下无跟新、新增、编辑功能
     *
     * @param parameter
     * @return
     */
    private boolean isToBeContinued(FormShowParameter parameter) {

        // List parameters are matched by bill form id against two ids; all others are matched by
        // form id against the seven ids below.
        if (parameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)parameter;
            String billFormId = listShowParameter.getBillFormId();
            return "bos_devp_bizapplist".equals(billFormId) || "bos_devpn_entitylist".equals(billFormId);

        } else {
            List<String> list = new ArrayList<>();
            list.add("bos_devpn_entityform");
            list.add("bos_devpn_reportform");
            list.add("bos_devp_cardlist");
            list.add("bos_devpn_dynamicform");
            list.add("bos_devp_paramlist");
            list.add("bos_devp_print");
            list.add("bas_appstarted");

            return list.contains(parameter.getFormId());
        }

    }

}
