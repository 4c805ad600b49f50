/*
 * Lists forms in a tree grid so the user can pick one to extend, then opens a modal wizard that
 * creates the extension. refreshEntryGrid overrides the base-class hook: it drops forms that an
 * extension-type form already extends, adds master forms as unselectable top rows and nests the
 * remaining forms under them. The canselectrow value of each row reaches the grid through the
 * package-data listener added in initialize. Clicking next checks the first selected row, checks
 * that its metadata allows extension and has no existing parallel extension, then opens the
 * wizard. The wizard's close callback returns the new page identifiers to the parent view and
 * closes this one.
 */
package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 搜索扩展对象/页面插件
 */
public class BizExtendGuidPlugin extends AbstractGuidPlugin implements TreeNodeClickListener,
        RowClickEventListener, SearchEnterListener, HyperLinkClickListener {

    private static final String ID = "id";
    private static final String PID = "pid";
    private static final String APP = "app";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String NEXT = "next";
    private static final String NUMBER = "number";
    private static final String ISV = "isv";
    private static final String LABEL = "labelap";
    private static final String CANSELECTROW = "canselectrow";
    private static final String FORM_ID = "formid";
    private static final String MASTER_ID = "masterid";
    private static final String KEY_BIZ_APP_ID = "bizappid";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_PARENT_ID = "parentid";
    private static final String KEY_MODEL_TYPE = "modeltype";
    private static final String KEY_BIZ_EXT_APP_ID = "bizExtAppId";
    private static final String KEY_PAGE_TYPE = "pageType";
    private static final String KEY_TREEE_ENTRYENTITY = "treeentryentity";
    private static final String BOS_FORM_META = "bos_formmeta";
    private static final String CACHE_TREE_NODES = "cacheNodes";
    private static final String CACHE_ID_MASTER = "cacheIdMaster";
    private static final String CACHE_JSON_VALUE = "cacheJsonValue";
    private static final String EXTEND_BUSINESS_OBJECT = "extendBusinessObject_callBack";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    // 扩展
    private static final String EXTEND_TYPE = "2";
    // 原生
    private static final String ORIGIN_TYPE = "0";


    @Override
    public void initialize() {
        super.initialize();
        // For every cell packaged from the canselectrow field, its formatted boolean decides
        // whether that row may be selected; renderRow writes false for master rows, so only the
        // nested rows can be picked.
        TreeEntryGrid grid   =  this.getView().getControl(KEY_TREEE_ENTRYENTITY);
        grid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof FieldEdit) {
                FieldEdit field = (FieldEdit) pkEvent.getSource();
                if (CANSELECTROW.equals(field.getKey())) {
                    boolean canSelectRow = (Boolean) pkEvent.getFormatValue();
                    pkEvent.setCanSelectRow(canSelectRow);
                }
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid reports row clicks and hyperlink clicks to this plugin, and the next button
        // reports to click, which acts only on that key.
        EntryGrid grid   =  (EntryGrid) this.getView().getControl(KEY_TREEE_ENTRYENTITY);
        grid.addRowClickListener(this);
        grid.addHyperClickListener(this);
        this.addClickListeners(NEXT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 确定表单标题
        super.afterCreateNewData(e);
        // getCaption derives the text from the pageType custom parameter; next reuses the same
        // text as the wizard's caption.
        String content = this.getCaption();
        Label caption = this.getControl(LABEL);
        caption.setText(content);
    }

    @Override
    public void click(EventObject evt)  {
        String key = ((Control)evt.getSource()).getKey();
        if (NEXT.equals(key)) {
            this.next();
        }
    }

    /**
     * 扩展业务对象(单据) || 扩展页面(列表，表单)
     *  1. 需要表格中有数据
     *  2. 需要选中一条数据
     */
    private void next() {
        // Extension needs a non-empty grid and at least one selected row; otherwise the tip keyed
        // BizExtendGuidPlugin_0 is shown.
        int rowCount = this.getModel().getEntryRowCount(KEY_TREEE_ENTRYENTITY);
        EntryGrid grid   =  (EntryGrid) this.getView().getControl(KEY_TREEE_ENTRYENTITY);
        int[] selRows = grid.getSelectRows();
        if (rowCount != 0 && selRows != null && selRows.length >= 1) {
            // The values are read from the first selected row, not from the model's current row.
            int rowIndex   = selRows[0];
            String entityId = ((String)getModel().getValue(FORM_ID, rowIndex));
            // The application comes from the currently selected tree node, not from the row's app
            // column.
            String bizAppId = this.getCurrNodeId();
            String number = (String)getModel().getValue(NUMBER, rowIndex);
            String name = (String)getModel().getValue(NAME, rowIndex);
            String type = (String)getModel().getValue(TYPE, rowIndex);
            // For page type "5", renderRow stores a fixed localized label in type and the real
            // model type in layouttype; matching that label here swaps the model type back in, so
            // the wizard receives a concrete model type.
            if (ResManager.loadKDString("\u8868\u5355+\u5217\u8868","BizExtendGuidPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN)
                    .equals(type)) {
                // "表单+列表"时改传布局类型
                type = (String)getModel().getValue("layouttype", rowIndex);
            }
            // ruleid holds the metadata id that renderRow copied from the source record; it drives
            // both checks below and is passed to the wizard as parentId.
            String id = (String)getModel().getValue("ruleid", rowIndex);

            DynamicObject oriForm = BusinessDataServiceHelper.loadSingleFromCache(id, BOS_FORM_META, "isextended");
            // A missing metadata record counts as extendable, so only an explicit false isextended
            // value blocks the extension.
            boolean isExtended = oriForm == null ? true :  oriForm.getBoolean("isextended");
            if(!isExtended){
                this.getView().showTipNotification(ResManager.loadKDString("\u672c\u9875\u9762\u4e0d\u5141\u8bb8\u88ab\u6269\u5c55\u3002",
                        "BizExtendGuidPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
                return;
            }

            // The wizard opens only when the count string is exactly "0"; any other value, null
            // included, shows the tip keyed BizExtendGuidPlugin_3 instead.
            String count = DevportalUtil.getParallelExtCountByIsv(id, BOS_FORM_META, KEY_PARENT_ID);
            if ("0".equals(count)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_devpn_extbusobj2");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam(FORM_ID, entityId);
                showParameter.setCustomParam(APP, bizAppId);
                showParameter.setCustomParam(NUMBER, number);
                showParameter.setCustomParam(NAME, name);
                showParameter.setCustomParam(TYPE, type);
                showParameter.setCustomParam("entityId",entityId);
                showParameter.setCustomParam("parentId",id);
                // pageType is forwarded unchanged, and this view's own bizAppId parameter is
                // forwarded as bizExtAppId, separate from app, which is the selected tree node.
                showParameter.setCustomParam(KEY_PAGE_TYPE, getView().getFormShowParameter().getCustomParam(KEY_PAGE_TYPE));
                showParameter.setCustomParam(KEY_BIZ_EXT_APP_ID, getView().getFormShowParameter().getCustomParam("bizAppId"));
                showParameter.setCaption(getCaption());
                // The action id ties the wizard's closing to closedCallBack.
                CloseCallBack closeCallBack = new CloseCallBack(this,EXTEND_BUSINESS_OBJECT);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u9875\u9762\u53ea\u5141\u8bb8\u6269\u5c551\u6b21\u3002",
                        "BizExtendGuidPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u3002",
                    "BizExtendGuidPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN));
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
       Object data = event.getReturnData();
       // A Map result is handled only for the wizard's action id; a null result closes this view
       // as well, and any other result is ignored.
       if(data instanceof Map){
           String actionId = event.getActionId();
           if (EXTEND_BUSINESS_OBJECT.equals(actionId)) {
               Map<String,Object> map = (Map<String, Object>) event.getReturnData();
               // A result with no success flag is ignored; a false flag shows the returned message
               // as an error and leaves the page open for another attempt.
               if (map == null || map.get(KEY_SUCCESS) == null){
                   return;
               }
               if ((boolean)map.get(KEY_SUCCESS)) {
                   String formId = (String)map.get("bizpageid");
                   String bizUnitId = (String)map.get("bizunitid");
                   String bizAppId = (String)map.get(KEY_BIZ_APP_ID);

                   // The wizard's keys are renamed for the parent, and isExtend "yes" marks the
                   // result as a finished extension before this view closes.
                   Map<String, Object> returnData = new HashMap<>(3);
                   returnData.put("bizUnitId", bizUnitId);
                   returnData.put("bizPageId", formId);
                   returnData.put("bizAppId", bizAppId);
                   returnData.put("isExtend", "yes");
                   this.getView().returnDataToParent(returnData);
                   this.getView().close();
               } else {
                   this.getView().showErrorNotification(map.get(KEY_MESSAGE).toString());
               }
           }
       } else if(data == null){
           // 主页右上角关闭按钮返回值
           this.getView().close();
       }
    }

    @Override
    protected void refreshEntryGrid(List<DynamicObject> forms) {
        // 清空表格数据
        getModel().deleteEntryData(KEY_TREEE_ENTRYENTITY);
        // Rows are deleted before this check, so a null or empty list leaves the grid empty rather
        // than stale.
        if (forms == null || forms.isEmpty()){
            this.getView().updateView(KEY_TREEE_ENTRYENTITY);
            return;
        }

        // 收集已被扩展的表单id
        Set<String> inheritFormIds = new HashSet<>(16);
        for(DynamicObject form : forms){
            String type = form.getString(TYPE);
            String inheritPath = form.getString("inheritpath");
            if(type.equals(EXTEND_TYPE) && StringUtils.isNotBlank(inheritPath)){
                String[] paths = inheritPath.split(",");
                if (paths.length >  0){
                    inheritFormIds.add(paths[paths.length-1]);
                }
            }
        }
        // 过滤没有被扩展的
        List<DynamicObject> enableList = new ArrayList<>();
        for(DynamicObject form : forms){
            String id = form.getString(ID);
            if(!inheritFormIds.contains(id)){
                enableList.add(form);
            }
        }

        // 顶层节点
        List<DynamicObject> rootList = new ArrayList<>();
        // An extendable form with a masterid gets its master shown as a top-level row. Two forms
        // sharing a master add that master once.
        for(DynamicObject object : enableList){
            String masterId = object.getString(MASTER_ID);
            if (StringUtils.isNotBlank(masterId)){
                // Masters are looked up in the full list, so a master that was filtered out above
                // as already extended can still appear as a top row.
                for(DynamicObject form : forms){
                    String id = form.getString(ID);
                    if (masterId.equals(id)){
                        if (!rootList.contains(form)) {
                            rootList.add(form);
                        }
                        break;
                    }
                }
            }
        }

        // 创建新行
        getModel().batchCreateNewEntryRow(KEY_TREEE_ENTRYENTITY, enableList.size() + rootList.size());

        // 列表行数据
        DynamicObjectCollection rows =  getModel().getEntryEntity(KEY_TREEE_ENTRYENTITY);

        // 渲染顶层
        int seq = 0;
        // Roots fill indices 0 to rootList.size()-1 with pid 0 and canselectrow false; pidMap
        // records each master id's row index for the children.
        Map<String, Integer> pidMap = new HashMap<>(rootList.size());
        for (DynamicObject form : rootList) {
            pidMap.put(form.getString(ID), seq);
            this.renderRow(form, rows, seq, 0L, false);
            seq++;
        }

        // 渲染节点
        long pid = 0L;
        // Children continue after the roots; with two roots, the first extendable form lands at
        // index 2. pid is the id of the master's row as generated by batchCreateNewEntryRow, or 0
        // when no master row exists, which leaves the row at the top level.
        for (DynamicObject form : enableList) {
            String masterId = form.getString(MASTER_ID);
            pid = 0L;
            if (StringUtils.isNotBlank(masterId) && pidMap.containsKey(masterId)){
                int index = pidMap.get(masterId);
                pid = rows.get(index).getLong("id");
            }
            this.renderRow(form, rows, seq, pid, true);
            seq++;
        }
        this.getView().updateView(KEY_TREEE_ENTRYENTITY);
        TreeEntryGrid grid   =  (TreeEntryGrid)this.getView().getControl(KEY_TREEE_ENTRYENTITY);
        // The roots occupy the first indices, so expanding 0 to n-1 opens every master row.
        int[] expendRows = new int[rootList.size()];
        for (int i = 0; i < rootList.size(); i ++){
            expendRows[i] = i;
        }
        grid.expand(expendRows);
    }

    /**
     * Fills the pre-created row at index seq from one metadata record; formid is the primary key
     * of basedatafield, or empty when that field is unset.
     */
    private void renderRow(DynamicObject val, DynamicObjectCollection rows, int seq, long pid, boolean canSelected) {
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam(KEY_PAGE_TYPE);
        DynamicObject row = rows.get(seq);
        DynamicObject entity = (DynamicObject)val.get("basedatafield");
        String entityId  =entity == null ? "" : entity.getPkValue().toString();
        row.set(PID, pid);
        row.set(NUMBER, val.get(NUMBER));
        row.set(NAME, val.get(NAME).toString());

        final String modelType = (String)val.get(KEY_MODEL_TYPE);
        // For page type "5" the type column shows the fixed label while layouttype keeps the model
        // type; next reverses this swap.
        if (StringUtils.equals("5", pageType)) {
            row.set(TYPE, ResManager.loadKDString("\u8868\u5355+\u5217\u8868","BizExtendGuidPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
            row.set("layouttype", modelType);
        } else {
            row.set(TYPE, modelType);
        }
        row.set(APP, val.get(KEY_BIZ_APP_ID));
        row.set(FORM_ID, entityId);
        row.set(ISV, val.get(ISV));
        row.set(CANSELECTROW, canSelected);
        row.set("terminal", getTerminalByModelType(modelType));
        row.set("ruleid", val.getString("id"));
    }

    /**
     * 渲染终端/PC
     */
    private String getTerminalByModelType(String modelType) {
        // A blank model type gives an empty terminal, the four mobile model types listed give
        // "mobile", and every other value gives "pc".
        String terminal = "";
        if (StringUtils.isBlank(modelType)) {
            return terminal;
        }
        if ("MobileFormModel".equals(modelType)
                || "MobileBillFormModel".equals(modelType)
                || "MobUserGuideFormModel".equals(modelType)
                || "MobileListModel".equals(modelType)) {
            terminal = "mobile";
        } else {
            terminal = "pc";
        }
        return terminal;
    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        getPageCache().remove(CACHE_TREE_NODES);
        getPageCache().remove(CACHE_JSON_VALUE);
        getPageCache().remove(CACHE_ID_MASTER);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Opens the designer for the clicked row's metadata id; a blank pageType falls back to the
        // entity-object page type.
        int index = event.getRowIndex();
        String formId = (String)this.getModel().getValue("ruleid", index);
        String pageType =
                (String)this.getView().getFormShowParameter().getCustomParam(KEY_PAGE_TYPE);
        pageType = StringUtils.isBlank(pageType) ? PageType.EntityObject.getValue() : pageType;
        GotoDesignerUtils.gotoDesigner(pageType, this.getView(), formId);
    }

    /**
     * A blank or unrecognised pageType keeps the default text keyed BizExtendGuidPlugin_4; "0"
     * maps to that same key, and "1", "2", "3" and "5" map to keys _5 through _8.
     */
    private String getCaption(){
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam(KEY_PAGE_TYPE);
        String content = ResManager.loadKDString("\u6269\u5c55\u4e1a\u52a1\u5bf9\u8c61","BizExtendGuidPlugin_4",
                BOS_DEVPORTAL_NEW_PLUGIN);
        if (StringUtils.isNotBlank(pageType)){
            switch (pageType){
                case "0" :
                    content = ResManager.loadKDString("\u6269\u5c55\u4e1a\u52a1\u5bf9\u8c61","BizExtendGuidPlugin_4",
                            BOS_DEVPORTAL_NEW_PLUGIN);
                    break;
                case "1" :
                    content = ResManager.loadKDString("\u6269\u5c55\u9875\u9762","BizExtendGuidPlugin_5",
                            BOS_DEVPORTAL_NEW_PLUGIN);
                    break;
                case "2" :
                    content = ResManager.loadKDString("\u6269\u5c55\u62a5\u8868","BizExtendGuidPlugin_6",
                            BOS_DEVPORTAL_NEW_PLUGIN);
                    break;
                case "3" :
                    content = ResManager.loadKDString("\u6269\u5c55\u53c2\u6570","BizExtendGuidPlugin_7",
                            BOS_DEVPORTAL_NEW_PLUGIN);
                    break;
                case "5" :
                    content = ResManager.loadKDString("\u6269\u5c55\u5e03\u5c40","BizExtendGuidPlugin_8",
                            BOS_DEVPORTAL_NEW_PLUGIN);
                    break;
                default :
                    break;
            }
        }
        return content;
    }

    @Override
    protected String getEntryEntityKey() {
        // The value equals KEY_TREEE_ENTRYENTITY, the grid that refreshEntryGrid fills.
        return "treeentryentity";
    }

}
