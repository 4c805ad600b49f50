/*
 * Drives the last step of creating a page from a predefined template. It reads the pageType and
 * pcOrMobile parameters passed in, fills the left listbox with page categories, fills the card
 * entry with the templates of the chosen category, and shows a preview image and description for
 * the clicked template row. The page cache is shared state: pcOrMobile is stored at creation and
 * read when templates are built and blank pages are resolved, imageKeyAndDesc holds the serialized
 * preview map, and imageKey_cache holds the last previewed image. Clicking next opens the
 * follow-up form modally, and its close result decides whether this view returns data to its
 * parent.
 */
package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.url.UrlService;

/**
 * 说明 预定义表单 最后一步
 */
public class ByPublicTemplateCreateLastPlugin extends AbstractFormPlugin implements ListboxClickListener, RowClickEventListener {
    private static final String BTN_NEXT = "next";
    private static final String ID = "id";
    private static final String APP = "app";
    private static final String TYPE = "type";
    private static final String PAGE_TYPE = "pageType";
    private static final String BASE_DATA = "basedata";
    private static final String BILL = "bill";
    private static final String LOG_MODEL = "logmodel";
    private static final String DYNAMIC_FORM = "dynamicform";
    private static final String CARD = "card";
    private static final String REPORT = "report";
    private static final String PARAMETER = "parameter";
    private static final String BTN_PC = "pc";
    private static final String BTN_MOBILE = "mobile";
    private static final String MODEL_TYPE = "modeltype";
    private static final String FUN_GROUP = "fungroup";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Used both as the custom parameter name read from the caller and as the page cache key, so
     * one string links the incoming parameter with the later cache reads.
     */
    private static final String PC_OR_MOBILE = "pcOrMobile";
    /**
     * Resource project passed to every ResManager.loadKDString call here.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_NEXT);
        // listboxap is the left category list; its clicks rebuild the template entry, while row
        // clicks on the entry refresh the preview.
        Listbox listbox = getView().getControl("listboxap");
        listbox.addListboxClickListener(this);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(this);
    }

    /*
     * 监听listbox的点击事件
     */
    @Override
    public void listboxClick(ListboxEvent event) {
        // The item id is one of the ids added by the init methods (basedata, bill, dynamicform,
        // card), so it always matches a case in setPageTemplate.
        setPageTemplate(event.getItemId());
        //显示cardEntry的第一行
        selectFirst();
    }

    /**
     * Fills the listbox and entry first, then caches the template-to-preview map as JSON, because
     * the page cache stores strings and entryRowClick deserializes it again on each row click.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //业务对象/动态表单/卡片/基础资料
        initNewPage();
        //获取模板对应的式样图和描述信息
        Map<String, List<String>> imageKeyAndDesc = GetPageTemplatePlugin.getImageKeyAndDesc();
        //添加到pageCache，之后在监听cardEntryClick事件时会用到
        getPageCache().put("imageKeyAndDesc", SerializationUtils.toJsonString(imageKeyAndDesc));
    }

    /**
     * Selects the first template after binding so a template is chosen by default.
     */
    @Override
    public void afterBindData(EventObject e) {
        selectFirst();
    }

    /*
     * 选中cardEntry的第一行（默认）
     */
    private void selectFirst() {
        //选中cardEntry的第一行
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Row 0 is selected programmatically so that next() finds a selection even if the user
        // never clicks a row.
        entryGrid.selectRows(0);
    }

    /*
     * 初始化页面数据
     */
    private void initNewPage() {
        //获取页面生成方式
        String parameter = (String) this.getView().getFormShowParameter().getCustomParam(PAGE_TYPE);
        //获取页面终端（PC/移动）显示方式
        String terminalType = (String) this.getView().getFormShowParameter().getCustomParam(PC_OR_MOBILE);
        //添加到pageCache，之后在监听cardEntryClick事件时会用到
        getPageCache().put(PC_OR_MOBILE, terminalType);

        // The cache write above must come first, because setPageTemplate(DYNAMIC_FORM) reads
        // pcOrMobile from the cache. "0" to "3" pick the wizard kind; lowercasing leaves these
        // digit strings unchanged, and any other value hits the empty default, leaving the listbox
        // and entry unfilled.
        switch (parameter.toLowerCase(Locale.ENGLISH)) {
            //业务对象（基础资料/单据）
            case "0":
                initBusinessObjListBox();
                break;
            //动态表单
            case "1":
                initPageListBox(terminalType);
                break;
            //报表向导
            case "2":
                setPageTemplate(REPORT);
                break;
            //参数设置向导
            case "3":
                setPageTemplate(PARAMETER);
                break;
            default:
        }
    }

    /*
     * 初始化业务对象类型（基础资料/单据）
     */
    private void initBusinessObjListBox() {
        Listbox listbox = this.getView().getControl("listboxap");
        // 左侧listbox初始化
        List<ListboxItem> listboxItems = new ArrayList<>();
        ListboxItem node = new ListboxItem();
        node.setId(BASE_DATA);
        node.setContent(ResManager.loadKDString("基础资料",
                "ByPublicTemplateCreateLastPlugin_0",
                BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        listboxItems.add(node);

        node = new ListboxItem();
        node.setId(BILL);
        node.setContent(ResManager.loadKDString("单据",
                "ByPublicTemplateCreateLastPlugin_1",
                BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        listboxItems.add(node);
        // Base data is loaded as the default category; after this, listboxClick switches between
        // the basedata and bill ids.
        listbox.addItems(listboxItems);
        //设置业务对象（基础资料/单据）界面模板
        setPageTemplate(BASE_DATA);
    }

    /*
     * 初始化页面类型(动态表单(PC/Mobile)/卡片)
     */
    private void initPageListBox(String terminalType) {
        Listbox listbox = this.getView().getControl("listboxap");
        // 左侧listbox初始化
        List<ListboxItem> listboxItems = new ArrayList<>();
        ListboxItem node = new ListboxItem();
        node.setId(DYNAMIC_FORM);
        node.setContent(ResManager.loadKDString("动态表单",
                "ByPublicTemplateCreateLastPlugin_2",
                BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
        listboxItems.add(node);

        //仅PC端提供卡片
        if (BTN_PC.equals(terminalType)) {
            // The card item is offered only when terminalType equals "pc" exactly, which is
            // case-sensitive, unlike the case-insensitive mobile check in setPageTemplate.
            node = new ListboxItem();
            node.setId(CARD);
            node.setContent(ResManager.loadKDString("卡片",
                    "ByPublicTemplateCreateLastPlugin_3",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            listboxItems.add(node);
            listbox.addItems(listboxItems);
        }
        //设置动态表单界面模板
        setPageTemplate(DYNAMIC_FORM);
    }

    /*
     * 根据类型动态添加模板图片
     */
    private void setPageTemplate(String pageType) {
        // The setValue calls between beginInit and endInit fill the rows as initial data.
        this.getModel().beginInit();
        // Existing rows are removed first, so repeated listbox clicks replace the templates
        // instead of appending to them.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // This empty set survives only in the default branch, which gives size 0 and creates no
        // rows.
        Set<Map<String, Object>> pageTemplate = new LinkedHashSet<>(7);

        switch (pageType) {
            //基础资料
            case BASE_DATA:
                pageTemplate = GetPageTemplatePlugin.getBaseDataTplType();
                break;
            //单据
            case BILL:
                pageTemplate = GetPageTemplatePlugin.getBillTplType();
                break;
            //日志界面
            case LOG_MODEL:
                pageTemplate = GetPageTemplatePlugin.getLogModelTplType();
                break;
            //动态表单
            case DYNAMIC_FORM:
                pageTemplate = GetPageTemplatePlugin.getDynamicFormPCTplType();
                // The PC templates are swapped for mobile ones only when the cached value equals
                // "mobile" ignoring case; any other value, or nothing cached, keeps the PC set.
                String pcOrMobile = getPageCache().get(PC_OR_MOBILE);
                if (BTN_MOBILE.equalsIgnoreCase(pcOrMobile)) {
                    pageTemplate = GetPageTemplatePlugin.getDynamicFormMobileTplType();
                }
                break;
            //卡片
            case CARD:
                pageTemplate = GetPageTemplatePlugin.getCardTplType();
                break;
            //报表向导
            case REPORT:
                pageTemplate = GetPageTemplatePlugin.getReportTplType();
                break;
            //参数设计向导
            case PARAMETER:
                pageTemplate = GetPageTemplatePlugin.getParameterTplType();
                break;
            default:
                break;

        }
        //根据选中的listBox的内容来创建对应模板的cardEntry
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, pageTemplate.size());
        //获取实体CardEntry控件
        CardEntry cardEntry = this.getControl(ENTRY_ENTITY);

        // i is the row index. Rows were created fresh from index 0 after the delete, so the n-th
        // template in iteration order fills row n.
        int i = 0;
        for (Map<String, Object> next : pageTemplate) {
            //设置终端类型
            this.getModel().setValue(TYPE, next.get(TYPE), i);
            //设置界面模板
            this.getModel().setValue(ID, next.get(ID), i);
            //设置模板类型
            this.getModel().setValue(MODEL_TYPE, next.get("modelType"), i);
            //设置式样图
            cardEntry.setCustomProperties(ENTRY_ENTITY, i, toImageKey((String) next.get("vectorap")));
            i++;
        }
        // After endInit, updateView pushes the rebuilt entry to the client; without it the new
        // rows and images would not show.
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /*
     * 功能描述：图片样式转换
     */
    private Map<String, Object> toImageKey(String vectorap) {
        // Wraps the path under the smallimageap key as a custom property. For example, vectorap
        // "/img/a.png" gives {smallimageap: {imageKey: domainUrl + "/img/a.png"}}.
        Map<String, Object> root = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        String domainUrl = UrlService.getDomainContextUrl();
        map.put("imageKey", domainUrl + vectorap);
        root.put("smallimageap", map);
        return root;
    }

    @Override
    public void click(EventObject evt) {
        // Only the next button is handled; clicks from any other registered control fall through.
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_NEXT.equals(key)) {
            next();
        }
    }

    /*
     * 功能描述：下一步
     * 功能列表： 1、进行表单校验，校验通过跳入下一界面，校验失败弹出提示
     */
    private void next() {
        // Validation is only that some row is selected; if none is, a tip is shown and no form
        // opens.
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        //获取模板cardEntry当前选中行
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            //没有选择模板类型
            this.getView().showTipNotification(ResManager.loadKDString("请先选择模板类型。",
                    "ByPublicTemplateCreateLastPlugin_4",
                    BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]));
            return;
        }
        //跳转到下一步
        FormShowParameter parameter = this.getView().getFormShowParameter();
        //获取应用Id
        String appId = (String) parameter.getCustomParam(APP);
        //获取业务对象分组id
        String funGroup = (String) parameter.getCustomParam(FUN_GROUP);
        //获取模板类型
        String modelType = (String) this.getModel().getValue(MODEL_TYPE);
        //获取模板id
        String id = (String) this.getModel().getValue(ID);
        //获取终端类型
        String type = (String) this.getModel().getValue(TYPE);

        // The template values come from getValue without a row index, so they depend on the
        // model's current entry row.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_devpn_pubtplnext");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(APP, appId);
        formShowParameter.setCustomParam(FUN_GROUP, funGroup);
        formShowParameter.setCustomParam("modeltype", modelType);
        formShowParameter.setCustomParam(ID, id);
        formShowParameter.setCustomParam(TYPE, type);
        formShowParameter.setCustomParam(PC_OR_MOBILE, getPageCache().get(PC_OR_MOBILE));
        // imageKey_cache is written only by entryRowClick, so this carries the preview of the last
        // clicked row, and nothing is stored there until a row is clicked.
        formShowParameter.setCustomParam("imageKey", getPageCache().get("imageKey_cache"));
        // The action id routes the follow-up form's close result to closedCallBack in this plugin.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "next_closeCallBack"));
        this.getView().showForm(formShowParameter);
    }

    /*
     * 功能描述：cardEntry行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        //获取选中行所在的界面模板
        String id = (String) this.getModel().getValue(ID);
        //获取选中行的终端
        String type = (String) this.getModel().getValue(TYPE);
        //特殊处理（空白页面）
        if (ResManager.loadKDString("空白页面",
                "ByPublicTemplateCreateLastPlugin_5",
                BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])
                .equals(type)) {
            // The blank-page row has no template of its own, so its localized type text gets a
            // terminal suffix to form the preview key. For example, a mobile session turns the
            // type into type + "_mobile", and anything else gives type + "_pc".
            if (BTN_MOBILE.equals(getPageCache().get("pcOrMobile"))) {
                type = type + "_mobile";
            } else {
                type = type + "_pc";
            }
        }
        // The initial list is replaced by the map lookup below.
        List<String> list = new ArrayList<>(2);
        //获取cache中键值对<模板，List<式样图,描述信息>>
        String imageKeyAndDesc = getPageCache().get("imageKeyAndDesc");
        // The JSON cached in afterCreateNewData becomes a map from template key to a list of
        // [image URL, description].
        Map<String, List<String>> map = SerializationUtils.fromJsonString(imageKeyAndDesc, Map.class);

        //获取选中行在式样图中对应object
        //先找界面模板->找不到再找终端入口
        if (StringUtils.isBlank(id) || "blankPage".equals(id)) {
            // Blank rows, with an empty id or the id "blankPage", are looked up by their suffixed
            // type; every other row is looked up by its template id.
            list = map.get(type);
        } else {
            list = map.get(id);
        }

        //设置式样图
        String imageKey = list.get(0);
        //把之前生成的图片存进缓存
        getPageCache().put("imageKey_cache", imageKey);
        // Index 0 of the list is the image URL, which is also cached for next(); index 1 is the
        // description shown in textareafield below.
        IImage image = this.getControl("imageap");
        image.setUrl(imageKey);

        //设置描述信息
        this.getModel().setValue("textareafield", list.get(1));
    }

    /**
     * A null result closes this view, and a Map result is passed to the parent before closing. Any
     * other non-null result is ignored and the view stays open.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            this.getView().close();
        } else if (returnData instanceof Map) {
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
