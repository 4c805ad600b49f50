/*
 * Fills a grid card with the ten most recently modified forms of the current ISV for one page
 * type, and opens designers from it. afterCreateNewData builds the five-tab list box, takes the
 * starting page type from the "pageType" custom parameter, and calls operateVisible and
 * refreshEntry. listboxClick repeats that pair for the clicked tab. The chosen page type is kept
 * in the page cache under CacheId_PageType, and hyperLinkClick and the "edit" operation read it
 * back, so it has to be written before a row click can pick the right designer. refreshEntry joins
 * form metadata with apps, then resolves app, cloud and modifier references in batches before it
 * rebuilds the grid rows.
 */
package kd.bos.newdevportal.home.index;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.report.CellStyle;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.newdevportal.app.my.DevportalModelTypes;
import kd.bos.newdevportal.app.my.MyAppUtils;
import kd.bos.devportal.bizobjext.PageType;
import kd.bos.newdevportal.bean.DynamicFormInfo;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MyDevPagecardPlugin extends AbstractFormPlugin implements ListboxClickListener, HyperLinkClickListener {

    /**
     * Page-cache key for the page type now shown; it is written on load and on every tab click.
     */
    private final static String CacheId_PageType = "currpagetype";

    private final static String EntityId_App = "bos_devportal_bizapp";
    private final static String EntityId_Form = "bos_devpn_formmeta";
    private final static String EntityId_Entity = "bos_devpn_entitymeta";


    private final static String EntityId_Cloud = "bos_devportal_bizcloud";

    private static final String EntityId_User = "bos_user";


    private static final String Key_EntryEntity = "entryentity";

    private final static String KEY_BTN_OBJECT = "entityobject";
    private final static String KEY_BTN_PAGE = "page";
    private final static String KEY_BTN_REPORT = "report";
    private final static String KEY_BTN_PARAMETER = "parameter";
    private final static String KEY_BTN_LAYOUT = "layout";

    private static final String KINGDEE = "kingdee";
    /**
     * Caps the number of grid rows; it also sizes the working lists and the cell-style list in
     * refreshEntry.
     */
    private final static int maxCout = 10;

    protected static final String Key_FORMID = "formid";
    /**
     * Key under which this view's page id is stored in the parent view's page cache.
     */
    protected static final String KEY_MYDEVPAGE_PAGEID = "myDevPageId";


    @Override
    public void initialize() {
        super.initialize();
        Listbox listbox = this.getView().getControl("listboxap");
        listbox.addListboxClickListener(this);

        EntryGrid entryGrid =  this.getView().getControl(Key_EntryEntity);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Publishing the page id lets the parent view find this card; this step is skipped when
        // the card has no parent view.
        IFormView parentView = this.getView().getParentView();
        if(parentView!=null){
            parentView.getPageCache().put(KEY_MYDEVPAGE_PAGEID,this.getView().getPageId());
        }

        Listbox listbox = this.getView().getControl("listboxap");
        List<ListboxItem> listboxItems = new ArrayList<>();

        // Tabs are added in the order object, layout, page, report, parameter; each item id is one
        // of the KEY_BTN_ constants that listboxClick switches on.
        ListboxItem node = new ListboxItem();
        node.setId(KEY_BTN_OBJECT);
        node.setContent(ResManager.loadKDString("业务对象", "MyDevPagecardPlugin_0", "bos-devportal-new-plugin", new Object[]{}));
        listboxItems.add(node);

        node = new ListboxItem();
        node.setId(KEY_BTN_LAYOUT);
        node.setContent(ResManager.loadKDString("布局", "MyDevPagecardPlugin_1", "bos-devportal-new-plugin", new Object[]{}));
        listboxItems.add(node);


        node = new ListboxItem();
        node.setId(KEY_BTN_PAGE);
        node.setContent(ResManager.loadKDString("页面", "MyDevPagecardPlugin_2", "bos-devportal-new-plugin", new Object[]{}));
        listboxItems.add(node);

        node = new ListboxItem();
        node.setId(KEY_BTN_REPORT);
        node.setContent(ResManager.loadKDString("报表", "MyDevPagecardPlugin_3", "bos-devportal-new-plugin", new Object[]{}));
        listboxItems.add(node);

        node = new ListboxItem();
        node.setId(KEY_BTN_PARAMETER);
        node.setContent(ResManager.loadKDString("参数", "MyDevPagecardPlugin_4", "bos-devportal-new-plugin", new Object[]{}));
        listboxItems.add(node);


        listbox.addItems(listboxItems);

        // A "pageType" custom parameter selects the highlighted tab and the page type the grid is
        // filled with.
        String pageType = PageType.EntityObject.getValue();
        if( StringUtils.isNotBlank((String)this.getView().getFormShowParameter().getCustomParam("pageType"))){
            pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
        }
        // pageTypeToTab maps, for example, "2" to the "report" tab. An unknown value falls back to
        // the object tab, while refreshEntry and the cache still get the unmapped value.
        String tabId = pageTypeToTab(pageType);
        listbox.activeItem(tabId);
        operateVisible(pageType);
        refreshEntry(pageType);
        // The type is cached only after the grid is filled, so that later clicks know which
        // designer to open.
        this.getPageCache().put(CacheId_PageType, pageType);
    }

    /**
     * A click on the number column opens the designer of the row's formid for the cached page
     * type. A click on the bizapp column opens the detail of the row's app, passing an empty id
     * when the row has no app.
     */
    public void hyperLinkClick(HyperLinkClickEvent args) {
        if("number".equals(args.getFieldName())){
            // A blank value (or "0") falls back to the business-object designer.
            String pageType = this.getPageCache().get(CacheId_PageType);
            final String formId = (String) this.getModel().getValue(Key_FORMID, args.getRowIndex());
            if(StringUtils.isBlank(pageType) || "0".equals(pageType)){
                GotoDesignerUtils.gotoDesigner(PageType.EntityObject.getValue(), this.getView(),formId);
            }else{
                GotoDesignerUtils.gotoDesigner(pageType, this.getView(),formId);
            }
        }
        if("bizapp".equals(args.getFieldName())){
            String pageType = this.getPageCache().get(CacheId_PageType);
            DynamicObject bizapp = (DynamicObject)this.getModel().getValue("bizapp", args.getRowIndex());
            String bizappId = bizapp==null?"":bizapp.getString("id");
            MyAppUtils.showAppDetail(this.getView(), bizappId, "", pageType);
        }
    }

    /**
     * Maps the clicked item id to a page type, reloads the rows, sets the visibility of the
     * operation columns and caches the type. An unknown item id reloads nothing but still resets
     * visibility and caches the business-object type.
     */
    public void listboxClick(ListboxEvent event) {
        String pageType = PageType.EntityObject.getValue();
        switch(event.getItemId()){
            case KEY_BTN_OBJECT:
                refreshEntry(PageType.EntityObject.getValue());
                break;
            case KEY_BTN_PAGE:
                pageType =  PageType.Page.getValue();
                refreshEntry(PageType.Page.getValue());
                break;
            case KEY_BTN_REPORT:
                pageType =  PageType.Report.getValue();
                refreshEntry(PageType.Report.getValue());
                break;
            case KEY_BTN_PARAMETER:
                pageType = PageType.Parameter.getValue();
                refreshEntry(PageType.Parameter.getValue());
                break;
            case KEY_BTN_LAYOUT:
                pageType = PageType.LayOut.getValue();
                refreshEntry(PageType.LayOut.getValue());
                break;
            default:
                break;
        }
        operateVisible(pageType);
        this.getPageCache().put(CacheId_PageType, pageType);
    }

    /**
     * Only the business-object type shows "operationcolumnap"; "operationcolumnap1" is hidden for
     * every type.
     */
    private void operateVisible(String pageType) {
        EntryGrid entryGrid =  this.getView().getControl(Key_EntryEntity);
        if(PageType.EntityObject.getValue().equals(pageType)){
            entryGrid.setColumnProperty("operationcolumnap", "vi", Boolean.TRUE);
            entryGrid.setColumnProperty("operationcolumnap1", "vi", Boolean.FALSE);
        }else{
            entryGrid.setColumnProperty("operationcolumnap", "vi", Boolean.FALSE);
            entryGrid.setColumnProperty("operationcolumnap1", "vi", Boolean.FALSE);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof Donothing){
            Donothing op = (Donothing)args.getSource();
            String key = op.getOperateKey();
            int index = this.getModel().getEntryCurrentRowIndex(Key_EntryEntity);
            final String formId = (String) this.getModel().getValue(Key_FORMID, index);
            switch(key){
                case "showentity":
                    GotoDesignerUtils.gotoDesigner(PageType.EntityObject.getValue(), this.getView(), formId);
                    break;
                case "showpage":
                    GotoDesignerUtils.gotoDesigner(PageType.Page.getValue(), this.getView(), formId);
                    break;
                case "edit":
                    // Uses the cached tab type.
                    GotoDesignerUtils.gotoDesigner(this.getPageCache().get(CacheId_PageType), this.getView(),formId);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Rebuilds the grid rows for one page type. It queries up to 1000 form metadata rows, newest
     * first, and inner-joins them to apps by bizappid. It keeps at most maxCout matches and
     * batch-loads the referenced clouds, apps and users from cache. It then writes one row per
     * form and colours each row's codestatus cell green.
     */
    private void refreshEntry(String pageType) {
        QFilter[] qFilters = new QFilter[4];

        String isv = ISVService.getISVInfo().getId();
        QFilter isvFilter = new QFilter("isv", QCP.equals, isv);
        // For the ISV that equals the KINGDEE constant, forms whose isv is a single space are
        // matched too, so the filter becomes an IN over both values.
        if(KINGDEE.equals(isv)){
            isvFilter = new QFilter("isv", QCP.in, new String[]{KINGDEE," "});
        }


        // For the Page type, the model types shared with the Common type are removed, so the page
        // tab lists only page-specific models; the list returned by getModelTypesByType is changed
        // in place.
        List<String> types = DevportalModelTypes.getModelTypesByType(pageType);
        if(PageType.Page.getValue().equals(pageType)){
            List<String> commTypes = DevportalModelTypes.getModelTypesByType(PageType.Common.getValue());
            types.removeAll(commTypes);
        }


        qFilters[0] = isvFilter;
        qFilters[1] = new QFilter("modeltype", QCP.in, types.toArray());
        // Forms without a modify date are left out, since the results are ordered by that date.
        qFilters[2] = new QFilter("modifydate", QCP.is_notnull, null);
        // leave out forms of one fixed cloud
        qFilters[3] = new QFilter("bizappid.bizcloud", QCP.not_equals, "2HGKCE94QELW");
        List<DynamicFormInfo> forms = new ArrayList<>(maxCout);
        List<String> cloudIds = new ArrayList<>(maxCout);
        List<String> appIds = new ArrayList<>(maxCout);
        List<Long> userIds = new ArrayList<>(maxCout);

        ORM orm = ORM.create();
        // The three DataSets are opened in try-with-resources, so they are closed once the rows
        // have been copied into the lists.
        try (DataSet formMetaDataSet = orm.queryDataSet(EntityId_Form, EntityId_Form,
                "id formid,name,number,modeltype,bizappid, modifydate, modifierid,basedatafield",
                qFilters, "modifydate desc", 0, 1000);

             // leave out the same fixed cloud and one fixed app
             DataSet bizAppDataSet = orm.queryDataSet(EntityId_App,EntityId_App, "id, type,bizcloud",
                     new QFilter[]{new QFilter("bizcloud",QCP.not_equals, "2HGKCE94QELW"),new QFilter("id", QCP.not_equals, "2HGKTA7HH43C")}, "");

             DataSet result = formMetaDataSet
                     .join(bizAppDataSet, JoinType.INNER)
                     .on("bizappid", "id")
                     .select(new String[]{"formid", "name","number", "modeltype", "bizappid", "modifydate", "modifierid","basedatafield"},
                             new String[]{"type", "bizcloud"})
                     .finish()
                     .orderBy(new String[]{"modifydate desc"});) {

            result.forEach(rs -> {
                // After maxCout forms are collected, later rows are skipped but the iteration
                // continues, because return only leaves this lambda call.
                if (forms.size() >= maxCout) {
                    return;
                }
                String bizappId = rs.getString("bizappid");
                String formId  = rs.getString("formid");
                String name = rs.getString("name");
                String number = rs.getString("number");
                String modelType1 = rs.getString("modeltype");
                Date modifyDate = rs.getDate("modifydate");
                String modifierId = rs.getString("modifierid");
                String bizcloudId = rs.getString("bizcloud");
                String entityId = rs.getString("basedatafield");

                // On the business-object tab, only forms whose formid equals their basedatafield
                // (ignoring case) are kept. Skipped forms do not count toward the ten.
                if(PageType.EntityObject.getValue().equals(pageType)){
                    if(!formId.equalsIgnoreCase(entityId)){
                        return;
                    }
                }

                DynamicFormInfo info = new DynamicFormInfo(number, name, modelType1, bizappId, modifierId, modifyDate);
                info.setBizCloud(bizcloudId);
                info.setFormId(formId);
                info.setEntityId(entityId);

                forms.add(info);
                appIds.add(bizappId);
                // A blank modifier adds no user id; a non-numeric one throws
                // NumberFormatException.
                if (StringUtils.isNotBlank(modifierId)) {
                    userIds.add(Long.parseLong(modifierId));
                }
                cloudIds.add(bizcloudId);
            });
        }


        // Each entity type is loaded from cache in one call rather than per row; an id missing
        // from a map leaves the row's field null.
        MainEntityType userDt = EntityMetadataCache.getDataEntityType(EntityId_User);
        MainEntityType appDt = EntityMetadataCache.getDataEntityType(EntityId_App);
        MainEntityType cloudDt = EntityMetadataCache.getDataEntityType(EntityId_Cloud);

        Map<Object,DynamicObject> clouds = BusinessDataServiceHelper.loadFromCache(cloudIds.toArray(), cloudDt);
        Map<Object,DynamicObject> apps = BusinessDataServiceHelper.loadFromCache(appIds.toArray(), appDt);
        Map<Object,DynamicObject> users = BusinessDataServiceHelper.loadFromCache(userIds.toArray(), userDt);


        //加载实体数据
        this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(Key_EntryEntity);
        // Old rows are cleared so that each refresh replaces the grid content rather than
        // appending to it.
        rows.clear();
        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(Key_EntryEntity);
        for (DynamicFormInfo info : forms) {
            DynamicObject row = new DynamicObject(entryType);
            row.set(Key_FORMID, info.getFormId());
            row.set("name", info.getName());
            row.set("number", info.getNumber());

            // Layout rows show a fixed localized model-type label instead of the stored model
            // type.
            if(PageType.LayOut.getValue().equals(pageType)){
                row.set("modeltype", ResManager.loadKDString("表单+列表", "MyDevPagecardPlugin_5", "bos-devportal-new-plugin", new Object[]{}));
            }else{
                row.set("modeltype", info.getModelType());
            }


            String modelType = info.getModelType();
            // Four mobile model types mark the row as "mobile"; every other type, including null,
            // gives "pc".
            String terminal = "pc";
            if("MobileFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)
                    || "MobUserGuideFormModel".equals(modelType) || "MobileListModel".equals(modelType) ){
                terminal = "mobile";
            }
            row.set("terminal", terminal);

            //获取应用、云、修改人信息
            row.set("bizapp", StringUtils.isBlank(info.getBizApp()) ? null : apps.get(info.getBizApp()));
            row.set("bizcloud", StringUtils.isBlank(info.getBizCloud()) ? null : clouds.get(info.getBizCloud()));
            // users is keyed by Long ids, so the modifier string is parsed again for the lookup.
            row.set("modifier", StringUtils.isBlank(info.getModifier()) ? null : users.get(Long.parseLong(info.getModifier())));
            row.set("modifydate", info.getModifyDate());

            // codestatus is set to 0 on every row, and each of its cells is coloured green below.
            row.set("codestatus", 0);
            rows.add(row);
        }
        //调用界面刷新
        this.getView().updateView(Key_EntryEntity);

        //设置单元格样式
        List<CellStyle> cellStyles = new ArrayList<>(maxCout);
        // One style per row index, from 0 to forms.size()-1, matches the rows just added in the
        // same order.
        for (int i = 0; i < forms.size(); i++) {
            cellStyles.add(greenStyle("codestatus", i));
        }
        EntryGrid entryGrid =      (EntryGrid) this.getControl(Key_EntryEntity);
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * Builds a style that sets the foreground colour of one cell, picked by field key and row
     * index.
     */
    private CellStyle greenStyle(String key, int i) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(key);
        cellStyle.setRow(i);
        cellStyle.setForeColor("#2ab277");
        return cellStyle;
    }
    /**
     * Converts a page-type value ("0", "1", "2", "3", "5") to its list-box item id; "4" and any
     * other value keep the default business-object tab.
     */
    private String pageTypeToTab(String pageType) {
        String tab = "entityobject";
        switch (pageType){
            case "0":
                tab = "entityobject";
                break;
            case "1":
                tab = "page";
                break;
            case "2":
                tab = "report";
                break;
            case "3":
                tab = "parameter";
                break;
            case "5":
                tab = "layout";
                break;
            default:
        }
        return tab;
    }



    /**
     * Counts the t_meta_bizapp rows with the given model type for the current ISV on the meta
     * route, using the same KINGDEE-plus-single-space rule as refreshEntry. The handler returns 0
     * when the query yields no row.
     */
    private int getCount(char type) {
        String isv = ISVService.getISVInfo().getId();
        String sql = String.format("select count(1) from t_meta_bizapp where fmodeltype = '%s' and fisv = '%s' ", type, isv);
        if(KINGDEE.equals(isv)){
            sql = String.format("select count(1) from t_meta_bizapp where fmodeltype = '%s' and fisv in ('kingdee',' ')", type);
        }
        return DB.query(DBRoute.meta, sql, new ResultSetHandler<Integer>() {

            @Override
            public Integer handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            }

        });
    }
}
