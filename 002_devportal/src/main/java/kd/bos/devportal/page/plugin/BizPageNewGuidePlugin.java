/*
 * Drives a two-step wizard for creating a page or layout in the developer portal. In the first
 * step the user picks a type from entry grids on the page, layout and other tabs. In the second
 * step the user picks a creation way: default, template, inherit, extend or one of their mobile
 * forms. The wizard then opens a sub-form inside the "newpage" container. Wizard state is a JSON
 * object stored as a string in the page cache under "cachemap". Each handler reads it with
 * getCacheJson, changes it and writes it back. closedCallBack either caches the sub-form's inputs
 * or forwards its final result to the parent view and closes.
 */
package kd.bos.devportal.page.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.service.IFormDesignService;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.url.UrlService;

/**
 * Serves as both the form plugin and the click listener. registerListener routes control clicks
 * into click, and the lifecycle hooks afterCreateNewData, beforeClosed and closedCallBack carry
 * the rest of the flow.
 */
public class BizPageNewGuidePlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * A static field shared by every instance of this plugin. getOrCreateDesignService creates it
     * lazily, and it is used only to ask whether old print templates are switched off, which sets
     * the number of PC layout rows.
     */
    private static IFormDesignService formDesignService;
    /**
     * Each creation-way tile has a plain icon and an _ON variant. The goTo methods give the
     * selected tile its _ON URL and give every other tile the plain URL.
     */
    private static final String IMAGEDEFAULTURL = "/icons/pc/other/emptypage_normal_80_80.png";
    private static final String IMAGEDEFAULTURL_ON = "/icons/pc/other/emptypage_80_80.png";
    private static final String IMAGETEMPLATEURL = "/icons/pc/other/mobanchuangjian_normal_80_80.png";
    private static final String IMAGETEMPLATEURL_ON = "/icons/pc/other/mobanchuangjian_80_80.png";
    private static final String IMAGEINHERITURL = "/icons/pc/other/jichengxianyoubiaodan_normal_80_80.png";
    private static final String IMAGEINHERITURL_ON = "/icons/pc/other/jichengxianyoubiaodan_80_80.png";
    /**
     * Relative icon paths for the grid rows. The load methods prefix each one with
     * UrlService.getDomainContextUrl() to build the full URL stored in the row's image field.
     */
    private static final String DYN_IMGFULLURL = "/icons/pc/other/dongtaibiaodan_54_54.png";
    private static final String BILL_IMGFULLURL = "/icons/pc/other/danju_54_54.png";
    private static final String BASIC_IMGFULLURL = "/icons/pc/other/jichuziliao_54_54.png";
    private static final String REPORT_IMGFULLURL = "/icons/pc/other/baobiao_54_54.png";
    private static final String PARAM_IMGFULLURL = "/icons/pc/other/canshu_54_54.png";
    private static final String CARD_IMGFULLURL = "/icons/pc/other/kapian_54_54.png";
    private static final String PRINT_IMGFULLURL = "/icons/pc/other/dayinmoban_54_54.png";
    private static final String LAYOUT_IMGFULLURL = "/icons/pc/other/buju_54_54.png";
    private static final String GUIDE_IMGFULLURL = "/icons/pc/other/guide_54-54.png";

    /**
     * The constants that follow are control, field and cache keys. KEY_DEFAULT, KEY_TEMPLATE,
     * KEY_INHERIT, KEY_EXTEND, KEY_DEFAULTMOBILE and KEY_TEMPLATEMOBILE are the values written
     * under "way" in the cache JSON, and nextStep1 branches on them.
     */
    private static final String KEY_INHERITPAGE = "inheritpage";
    private static final String KEY_DEFAULTPAGE = "defaultpage";
    private static final String KEY_EXTENDPAGE = "extendpage";
    private static final String KEY_TEMPLATEPAGE = "templatepage";
    private static final String KEY_PAGETYPE = "pagetype";
    private static final String KEY_TEMPLATE = "template";
    /**
     * Page cache key that holds the whole wizard state as one JSON string. Every handler reads and
     * writes through this key, and beforeClosed removes it.
     */
    private static final String KEY_CACHEMAP = "cachemap";
    private static final String KEY_DEFAULT = "default";
    private static final String KEY_INHERIT = "inherit";
    private static final String KEY_EXTEND = "extend";
    private static final String KEY_DEFAULTMOBILE = "defaultmobile";
    private static final String KEY_TEMPLATEMOBILE = "templatemobile";
    private static final String KEY_IMAGEDEFAULT = "imagedefault";
    private static final String KEY_IMAGETEMPLATE = "imagetemplate";
    private static final String KEY_IMAGEINHERIT = "imageinherit";
    private static final String KEY_LABELAP2 = "labelap2";
    private static final String KEY_LABELAP3 = "labelap3";
    private static final String KEY_EXTENDDEFAULTLABELAP = "extenddefaultlabelap";
    private static final String KEY_LABELAP1_ON = "labelap1_on";
    private static final String KEY_LABELAP1 = "labelap1";
    private static final String KEY_EXTENDCHANGELABELAP = "extendchangelabelap";
    private static final String KEY_LABELAP3_ON = "labelap3_on";
    private static final String KEY_LABELAP2_ON = "labelap2_on";
    private static final String KEY_IMAGEEXTEND = "imageextend";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String KEY_INHERITTYPE = "inherittype";
    private static final String KEY_ENTRYENTITYPAGE = "entryentitypage";
    private static final String KEY_TITLE = "title";
    private static final String KEY_REFAPPID = "refappid";
    private static final String KEY_TYPESELECT = "typeselect";
    private static final String KEY_CREATEWAYSELECT = "createwayselect";
    private static final String KEY_CREATEPAGE = "createpage";
    private static final String KEY_MODELTYPE = "modeltype";
    private static final String KEY_MODELTYPETITLE = "modeltypetitle";
    private static final String KEY_TITLE1 = "title1";
    private static final String KEY_ENTRYENTITYLAYOUT = "entryentitylayout";
    private static final String KEY_BIZUNITID = "bizunitid";
    private static final String KEY_BOS_DEVP_NEWDEFAULTLAYOUT = "bos_devp_newdefaultlayout";
    private static final String KEY_NEWPAGE = "newpage";
    private static final String KEY_ENTRYENTITYOTHER = "entryentityother";
    private static final String KEY_OTHERTITLE = "othertitle";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_DEFAULTPARATYPE = "defaultparatype";
    private static final String KEY_PARATYPE = "paratype";
    private static final String KEY_PARENTENTITY = "parententity";
    private static final String KEY_PARENTENTITYID = "parententityid";
    /**
     * One action id shared by the inherit and extend sub-forms, so closedCallBack handles both
     * returns in one branch.
     */
    private static final String KEY_INHERITPAGECLOSE = "inheritPageClose";
    private static final String KEY_BIZENTITY = "bizentity";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_IMAGE1 = "image1";
    private static final String KEY_DESCRIPTION31 = "description31";
    /**
     * Cache flag passed to the template sub-form. nextStep stores it as the negation of its local
     * showBlankPage.
     */
    private static final String KEY_SHOWBLANKPAGE = "showBlankPage";

    /**
     * Registers click handling for the four PC creation tiles, the two mobile layout tiles and the
     * three navigation buttons. A key not registered here never reaches click.
     */
    @Override
    public void registerListener(EventObject e) {
        // 默认页面
        addClickListeners(KEY_DEFAULTPAGE);
        // 模板创建
        addClickListeners(KEY_TEMPLATEPAGE);
        // 继承现有表单
        addClickListeners(KEY_INHERITPAGE);
        // 应用继承
        addClickListeners(KEY_EXTENDPAGE);
        // 移动默认布局
        addClickListeners("defaultpagemobile");
        // 移动布局模板创建
        addClickListeners("templatepagemobile");
        // 下一步
        addClickListeners("btnnext");
        // 上一步
        addClickListeners("btnlast1");
        // 下一步
        addClickListeners("btnnext1");
    }

    /**
     * Fills the first-step grids for the requested terminal, then preselects template creation. If
     * pagetype is neither "pc" nor "mobile", including null, no grid rows are built, but the
     * preselection and the cache write still run.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam(KEY_PAGETYPE);
        // PC端页面
        if ("pc".equals(pageType)) {
            // 页面类型
            loadPageType();
            // 布局类型
            loadLayoutType();
            // 其他类型
            loadOtherPageType();
            // 移动端页面
        } else if ("mobile".equals(pageType)) {
            // Mobile creation offers no other tab, so it is hidden before the mobile rows are
            // built.
            this.getView().setVisible(Boolean.FALSE, new String[] { "othertab" });
            // 移动端页面类型
            loadMobilePageType();
            // 移动端布局类型
            loadMobileLayoutType();
        }
        // 默认进来就选中模版创建
        goToTemplatePage();
        // 默认进来就选中模版创建
        goToTemplateMobileLayout();
        // Starts the cache with way set to template, so the preselected tile matches what nextStep
        // and nextStep1 read even if no tile is clicked.
        JSONObject cacheJson = getCacheJson();
        cacheJson.put("way", KEY_TEMPLATE);
        this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
    }

    @Override
    @SuppressWarnings({ "PMD.AvoidBranchingStatementAsLastInLoop", "PMD.MissingBreakInSwitch" })
    public void click(EventObject evt) {
        // The key is lowercased before the switch, so a control keyed in mixed case, such as
        // "btnNext", still matches its lowercase case label.
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        // Loaded on every click. The navigation cases ignore this copy because their methods
        // reload the cache themselves.
        JSONObject cacheJson = getCacheJson();
        switch (key) {
            // Each tile case records its way in the cache before restyling the tiles, so the
            // stored way and the highlighted tile stay in step. It writes to the page cache at
            // once because the other handlers read the state only from there.
            case KEY_DEFAULTPAGE:
                // 默认页面
                cacheJson.put("way", KEY_DEFAULT);
                this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
                goToDefaultPage();
                break;
            case KEY_TEMPLATEPAGE:
                // 模板创建
                cacheJson.put("way", KEY_TEMPLATE);
                this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
                goToTemplatePage();
                break;
            case KEY_INHERITPAGE:
                // 继承现有表单
                cacheJson.put("way", KEY_INHERIT);
                this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
                goToInheritPage();
                break;
            case KEY_EXTENDPAGE:
                // 应用继承
                cacheJson.put("way", KEY_EXTEND);
                this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
                goToExtendPage();
                break;
            // The mobile layout tiles store their own way values. nextStep maps them to page or
            // layout ways, and nextStep1 maps them to the mobile sub-forms.
            case "defaultpagemobile":
                // 移动默认页面
                cacheJson.put("way", KEY_DEFAULTMOBILE);
                this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
                goToDefaultMobileLayout();
                break;
            case "templatepagemobile":
                // 移动模板创建
                cacheJson.put("way", KEY_TEMPLATEMOBILE);
                this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
                goToTemplateMobileLayout();
                break;
            // The three navigation buttons work on the state already in the page cache. None of
            // them uses the cacheJson loaded above.
            case "btnnext":
                // 下一步
                nextStep();
                break;
            case "btnlast1":
                // 上一步
                lastStep1();
                break;
            case "btnnext1":
                // 下一步
                nextStep1();
                break;
            default:
                // NOOP
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Removes the wizard state when the form closes, so no way, model type or cached sub-form
        // input stays in the page cache afterwards.
        this.getPageCache().remove(KEY_CACHEMAP);
    }

    /**
     * Highlights the default tile. Its image gets the _ON icon, the template and inherit images
     * get plain icons, and each label in the shown set has its counterpart in the hidden set. The
     * four PC goTo methods differ only in which labelapN_ON is shown and which extend label is
     * shown. Keep the shown and hidden lists complementary so exactly one variant of each label is
     * visible.
     */
    private void goToDefaultPage() {
        IImage image1 = (IImage) this.getControl(KEY_IMAGEDEFAULT);
        image1.setUrl(IMAGEDEFAULTURL_ON);

        IImage image2 = (IImage) this.getControl(KEY_IMAGETEMPLATE);
        image2.setUrl(IMAGETEMPLATEURL);

        IImage image3 = (IImage) this.getControl(KEY_IMAGEINHERIT);
        image3.setUrl(IMAGEINHERITURL);

        this.getView().setVisible(Boolean.TRUE,
                new String[] { KEY_LABELAP1_ON, KEY_LABELAP2, KEY_LABELAP3, KEY_EXTENDDEFAULTLABELAP });
        this.getView().setVisible(Boolean.FALSE,
                new String[] { KEY_LABELAP1, KEY_LABELAP2_ON, KEY_LABELAP3_ON, KEY_EXTENDCHANGELABELAP });

    }

    /**
     * Same pattern with the template tile selected. afterCreateNewData and lastStep1 also call it
     * to restore the preselected choice.
     */
    private void goToTemplatePage() {
        IImage image1 = (IImage) this.getControl(KEY_IMAGEDEFAULT);
        image1.setUrl(IMAGEDEFAULTURL);

        IImage image2 = (IImage) this.getControl(KEY_IMAGETEMPLATE);
        image2.setUrl(IMAGETEMPLATEURL_ON);

        IImage image3 = (IImage) this.getControl(KEY_IMAGEINHERIT);
        image3.setUrl(IMAGEINHERITURL);

        this.getView().setVisible(Boolean.TRUE,
                new String[] { KEY_LABELAP1, KEY_LABELAP2_ON, KEY_LABELAP3, KEY_EXTENDDEFAULTLABELAP });
        this.getView().setVisible(Boolean.FALSE,
                new String[] { KEY_LABELAP1_ON, KEY_LABELAP2, KEY_LABELAP3_ON, KEY_EXTENDCHANGELABELAP });

    }

    /**
     * Same pattern with the inherit tile selected. The extend labels stay in their default state.
     */
    private void goToInheritPage() {
        IImage image1 = (IImage) this.getControl(KEY_IMAGEDEFAULT);
        image1.setUrl(IMAGEDEFAULTURL);

        IImage image2 = (IImage) this.getControl(KEY_IMAGETEMPLATE);
        image2.setUrl(IMAGETEMPLATEURL);

        IImage image3 = (IImage) this.getControl(KEY_IMAGEINHERIT);
        image3.setUrl(IMAGEINHERITURL_ON);

        this.getView().setVisible(Boolean.TRUE,
                new String[] { KEY_LABELAP1, KEY_LABELAP2, KEY_LABELAP3_ON, KEY_EXTENDDEFAULTLABELAP });
        this.getView().setVisible(Boolean.FALSE,
                new String[] { KEY_LABELAP1_ON, KEY_LABELAP2_ON, KEY_LABELAP3, KEY_EXTENDCHANGELABELAP });

    }

    /**
     * Selects the extend tile. The inherit image keeps whatever icon it had. The extend image gets
     * the inherit _ON icon only when that control is present, because getControl may return null
     * for it here. All three _ON labels are hidden, and the extend label switches to its changed
     * variant.
     */
    private void goToExtendPage() {
        IImage image1 = (IImage) this.getControl(KEY_IMAGEDEFAULT);
        image1.setUrl(IMAGEDEFAULTURL);

        IImage image2 = (IImage) this.getControl(KEY_IMAGETEMPLATE);
        image2.setUrl(IMAGETEMPLATEURL);

        if (this.getControl(KEY_IMAGEEXTEND) != null) {
            IImage image4 = (IImage) this.getControl(KEY_IMAGEEXTEND);
            image4.setUrl(IMAGEINHERITURL_ON);
        }

        this.getView().setVisible(Boolean.TRUE,
                new String[] { KEY_LABELAP1, KEY_LABELAP2, KEY_LABELAP3, KEY_EXTENDCHANGELABELAP });
        this.getView().setVisible(Boolean.FALSE,
                new String[] { KEY_LABELAP1_ON, KEY_LABELAP2_ON, KEY_LABELAP3_ON, KEY_EXTENDDEFAULTLABELAP });

    }

    /**
     * Mobile counterpart of goToDefaultPage. It sets the two layout images and swaps
     * "defaultlayout" and "layouttemp" with their _on variants.
     */
    private void goToDefaultMobileLayout() {
        IImage image1 = (IImage) this.getControl("imagedefaultlayout");
        image1.setUrl(IMAGEDEFAULTURL_ON);

        IImage image2 = (IImage) this.getControl("imagetemplatelayout");
        image2.setUrl(IMAGETEMPLATEURL);

        this.getView().setVisible(Boolean.TRUE, new String[] { "defaultlayout_on", "layouttemp" });
        this.getView().setVisible(Boolean.FALSE, new String[] { "defaultlayout", "layouttemp_on" });

    }

    /**
     * Reverse of goToDefaultMobileLayout. afterCreateNewData calls it for PC pages as well, so
     * both mobile layout image controls must be on the form for either page type, or the setUrl
     * call fails on null.
     */
    private void goToTemplateMobileLayout() {
        IImage image1 = (IImage) this.getControl("imagedefaultlayout");
        image1.setUrl(IMAGEDEFAULTURL);

        IImage image2 = (IImage) this.getControl("imagetemplatelayout");
        image2.setUrl(IMAGETEMPLATEURL_ON);

        this.getView().setVisible(Boolean.TRUE, new String[] { "defaultlayout", "layouttemp_on" });
        this.getView().setVisible(Boolean.FALSE, new String[] { "defaultlayout_on", "layouttemp" });

    }

    /**
     * getCreateModelType <br>
     * 描述：获取模型类型(BillFormModel等)
     */
    private String getCreateModelType(String entryKey, String titleKey) {
        // Returns the focused row's value from the given title field. If no row is focused, it
        // shows a tip and returns null, and callers must stop on null. The tip names the grid kind
        // from the entry key's suffix: a key ending in "page" gives the page word, one ending in
        // "layout" gives the layout word, and any other key gives the other word. For example,
        // "entryentityother" falls to the third case.
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(entryKey);
        // getFocusRow yields -1 when the grid has no focused row. That is the not-yet-chosen case
        // handled below.
        int index = grid.getEntryState().getFocusRow();
        if (index == -1) {
            String pageType = entryKey.endsWith("page")
                    ? ResManager.loadKDString("页面", "BizPageNewGuidePlugin_0", BOS_DEVPORTAL_PLUGIN)
                    : entryKey.endsWith("layout")
                            ? ResManager.loadKDString("布局", "BizPageNewGuidePlugin_1", BOS_DEVPORTAL_PLUGIN)
                            : ResManager.loadKDString("其他", "BizPageNewGuidePlugin_2", BOS_DEVPORTAL_PLUGIN);
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("请选择一种%s类型。", "BizPageNewGuidePlugin_47", BOS_DEVPORTAL_PLUGIN),
                            pageType));
            return null;
        }
        // Reads the title from the data model, so the returned text is the localized string
        // written by the load methods. nextStep compares it against the same resource ids.
        return getModel().getEntryRowEntity(entryKey, index).getString(titleKey);
    }

    /**
     * nextStep <br>
     * 描述：下一步显示新建页面
     */
    private void nextStep() {
        // Moves from type selection either to creation-way selection, or straight into the layout
        // or query-list sub-form. The default tile is shown first, but the last line of this
        // method sets its final visibility from showBlankPage. An early return on a missing
        // selection skips that line and leaves the tile visible.
        this.getView().setVisible(Boolean.TRUE, new String[] { KEY_DEFAULTPAGE });
        JSONObject cacheJson = getCacheJson();
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);
        // App metadata is read from cache. refAppId and the dev type decide which of the inherit
        // and extend tiles appear.
        AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String refAppId = appInfo.getAppElement().getRefAppId();
        String appType = appInfo.getDevType();
        // 扩展
        if ("2".equals(appType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { KEY_INHERITPAGE });
            cacheJson.put(KEY_INHERITTYPE, "extapp");
            if (StringUtils.isNotBlank(refAppId)) {
                this.getView().setVisible(Boolean.FALSE, new String[] { KEY_EXTENDPAGE });
            }
        } else {
            // A non-extension app with a reference app swaps extend for inherit. Without a
            // reference app, both tiles keep their current visibility.
            if (StringUtils.isNotBlank(refAppId)) {
                this.getView().setVisible(Boolean.TRUE, new String[] { KEY_INHERITPAGE });
                this.getView().setVisible(Boolean.FALSE, new String[] { KEY_EXTENDPAGE });
            }
        }
        String modelType = "";
        // The active tab of "tabap" decides which grid's selection is used and which path follows.
        Tab tab = (Tab) this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // PC端页面
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam(KEY_PAGETYPE);
        boolean showBlankPage = false;
        if ("pc".equals(pageType)) {
            switch (currentTab) {
                // 页面tab
                case "pagetab":
                    // Titles are matched against localized strings loaded with the same resource
                    // ids as loadPageType, so both sides must change together. Otherwise every
                    // match fails and modelType stays empty.
                    String title = getCreateModelType(KEY_ENTRYENTITYPAGE, KEY_TITLE);
                    if (title == null) {
                        return;
                    }
                    if (ResManager.loadKDString("动态表单", "BizPageNewGuidePlugin_5", BOS_DEVPORTAL_PLUGIN).equals(title)) {
                        modelType = "DynamicFormModel";
                    } else if (ResManager.loadKDString("单据", "BizPageNewGuidePlugin_6", BOS_DEVPORTAL_PLUGIN)
                            .equals(title)) {
                        modelType = "BillFormModel";
                    } else if (ResManager.loadKDString("基础资料", "BizPageNewGuidePlugin_7", BOS_DEVPORTAL_PLUGIN)
                            .equals(title)) {
                        modelType = "BaseFormModel";
                        // Base data in an app with a reference app offers extend instead of
                        // inherit and remembers refAppId for the extend sub-form. If the stored
                        // way is inherit or blank, it is cleared together with the inherit type,
                        // so nextStep1 will ask for a creation way. The extend tile is also reset
                        // to its unselected look.
                        if (StringUtils.isNotBlank(refAppId)) {
                            String way = cacheJson.getString("way");
                            cacheJson.put(KEY_REFAPPID, refAppId);
                            // 扩展
                            this.getView().setVisible(Boolean.FALSE, new String[] { KEY_INHERITPAGE });
                            this.getView().setVisible(Boolean.TRUE, new String[] { KEY_EXTENDPAGE });
                            if (KEY_INHERIT.equals(way) || StringUtils.isBlank(way)) {
                                cacheJson.remove("way");
                                cacheJson.remove(KEY_INHERITTYPE);
                                if (this.getControl(KEY_IMAGEEXTEND) != null) {
                                    IImage image4 = (IImage) this.getControl(KEY_IMAGEEXTEND);
                                    image4.setUrl(IMAGEINHERITURL);
                                }
                                this.getView().setVisible(Boolean.TRUE, new String[] { KEY_EXTENDDEFAULTLABELAP });
                                this.getView().setVisible(Boolean.FALSE, new String[] { KEY_EXTENDCHANGELABELAP });
                            } else {
                                // Any other stored way, such as default or template, keeps extend
                                // visible and leaves the way unchanged.
                                this.getView().setVisible(Boolean.TRUE, new String[] { KEY_EXTENDPAGE });
                            }
                        }
                    } else if (ResManager.loadKDString("查询", "BizPageNewGuidePlugin_8", BOS_DEVPORTAL_PLUGIN)
                            .equals(title)) {
                        modelType = "QueryListModel";
                    } else if (ResManager.loadKDString("报表", "BizPageNewGuidePlugin_9", BOS_DEVPORTAL_PLUGIN)
                            .equals(title)) {
                        modelType = "ReportFormModel";
                    } else if (ResManager.loadKDString("参数", "BizPageNewGuidePlugin_10", BOS_DEVPORTAL_PLUGIN)
                            .equals(title)) {
                        // Parameter forms set showBlankPage. The default tile then ends visible,
                        // and the stored blank-page flag becomes false.
                        showBlankPage = true;
                        modelType = "ParameterFormModel";
                    } else if (ResManager.loadKDString("卡片", "BizPageNewGuidePlugin_11", BOS_DEVPORTAL_PLUGIN)
                            .equals(title)) {
                        // Card forms hide the default and inherit tiles. Because showBlankPage
                        // stays false, the last line of the method keeps default hidden.
                        modelType = "WidgetFormModel";
                        this.getView().setVisible(Boolean.FALSE, new String[] { KEY_DEFAULTPAGE });
                        this.getView().setVisible(Boolean.FALSE, new String[] { KEY_INHERITPAGE });
                    } else if (ResManager.loadKDString("日志表单", "BizPageNewGuidePlugin_44", BOS_DEVPORTAL_PLUGIN)
                            .equals(title)) {
                        modelType = "LogBillFormModel";
                    } else if (this.getModel().getEntryCurrentRowIndex("entryentitypage") == 6) {
                        modelType = "CardModel";
                        showBlankPage = true;
                        this.getView().setVisible(Boolean.FALSE, new String[] { KEY_TEMPLATEPAGE });
                        cacheJson.put("way", KEY_DEFAULT);
                        goToDefaultPage();
                    }
                    // Switches from the type-selection panel to the creation-way panel. It then
                    // saves modelType and the chosen title, which nextStep1 and the template
                    // sub-form read.
                    this.getView().setVisible(Boolean.FALSE, new String[] { KEY_TYPESELECT });
                    this.getView().setVisible(Boolean.TRUE, new String[] { KEY_CREATEWAYSELECT });
                    this.getView().setVisible(Boolean.TRUE, new String[] { KEY_CREATEPAGE });
                    cacheJson.put(KEY_MODELTYPE, modelType);
                    cacheJson.put(KEY_MODELTYPETITLE, title);
                    this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
                    break;
                // 布局tab
                case "layouttab":
                    // The layout tab skips the creation-way step. It opens the new-layout sub-form
                    // in the "newpage" container with the model type and the app and unit ids, and
                    // its return arrives under "layoutPageClose".
                    title = getCreateModelType(KEY_ENTRYENTITYLAYOUT, KEY_TITLE1);
                    if (title == null) {
                        return;
                    }
                    // The print template row exists only when loadLayoutType built a second row,
                    // which happens when old print is not closed.
                    if (ResManager.loadKDString("打印模板", "BizPageNewGuidePlugin_12", BOS_DEVPORTAL_PLUGIN)
                            .equals(title)) {
                        modelType = "PrintModel";
                    } else if (ResManager.loadKDString("布局", "BizPageNewGuidePlugin_1", BOS_DEVPORTAL_PLUGIN)
                            .equals(title)) {
                        modelType = "layoutpc";
                    }
                    String bizUnitId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZUNITID);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put(KEY_MODELTYPE, modelType);
                    map.put(KEY_BIZAPPID, bizAppId);
                    map.put(KEY_BIZUNITID, bizUnitId);
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId(KEY_BOS_DEVP_NEWDEFAULTLAYOUT);
                    parameter.getOpenStyle().setShowType(ShowType.InContainer);
                    parameter.getOpenStyle().setTargetKey(KEY_NEWPAGE);
                    parameter.setCustomParams(map);
                    // The close callback routes the sub-form's return data to closedCallBack with
                    // this action id.
                    CloseCallBack callBack = new CloseCallBack(this, "layoutPageClose");
                    parameter.setCloseCallBack(callBack);
                    this.getView().showForm(parameter);
                    this.getView().setVisible(Boolean.TRUE, new String[] { KEY_NEWPAGE });
                    this.getView().setVisible(Boolean.FALSE, new String[] { KEY_TYPESELECT });
                    break;

                // 其他tab
                case "othertab":
                    // On the other tab, the balance table goes to the creation-way step like a
                    // page, while the query list opens its sub-form directly like a layout.
                    title = getCreateModelType(KEY_ENTRYENTITYOTHER, KEY_OTHERTITLE);
                    if (title == null) {
                        return;
                    }
                    if (ResManager.loadKDString("余额表", "BizPageNewGuidePlugin_13", BOS_DEVPORTAL_PLUGIN)
                            .equals(title)) {
                        modelType = "BalanceModel";
                        this.getView().setVisible(Boolean.FALSE, new String[] { KEY_TYPESELECT });
                        this.getView().setVisible(Boolean.TRUE, new String[] { KEY_CREATEWAYSELECT });
                        this.getView().setVisible(Boolean.TRUE, new String[] { KEY_CREATEPAGE });
                        // The cache is reloaded before writing, so changes made earlier to the
                        // local copy, such as the "extapp" inherit type for extension apps, are
                        // not saved in this branch.
                        cacheJson = getCacheJson();
                        cacheJson.put(KEY_MODELTYPE, modelType);
                        cacheJson.put(KEY_MODELTYPETITLE, title);
                        this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
                    } else if (ResManager.loadKDString("查询列表", "BizPageNewGuidePlugin_14", BOS_DEVPORTAL_PLUGIN)
                            .equals(title)) {
                        modelType = "QueryListModel";
                        // Re-reads the same custom parameters read earlier in this call.
                        bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);
                        bizUnitId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZUNITID);
                        map = new HashMap<String, Object>();
                        map.put(KEY_MODELTYPE, modelType);
                        map.put(KEY_BIZAPPID, bizAppId);
                        map.put(KEY_BIZUNITID, bizUnitId);
                        parameter = new FormShowParameter();
                        parameter.setFormId(KEY_BOS_DEVP_NEWDEFAULTLAYOUT);
                        parameter.getOpenStyle().setShowType(ShowType.InContainer);
                        parameter.getOpenStyle().setTargetKey(KEY_NEWPAGE);
                        parameter.setCustomParams(map);
                        callBack = new CloseCallBack(this, "queryModelPageClose");
                        parameter.setCloseCallBack(callBack);
                        this.getView().showForm(parameter);
                        this.getView().setVisible(Boolean.TRUE, new String[] { KEY_NEWPAGE });
                        this.getView().setVisible(Boolean.FALSE, new String[] { KEY_TYPESELECT });
                    }
                    break;
                default:
                    // NOOP
            }
            // 移动端页面(布局)
        } else if ("mobile".equals(pageType)) {
            // Mobile reuses the stored way and tests it by substring. For pages, way
            // "templatemobile" contains "template", so it becomes template and the PC template
            // tile is highlighted. For layouts, way "template" becomes "templatemobile". The
            // default test runs first.
            String way = (String) cacheJson.get("way");
            if ("pagetab".equals(currentTab)) {
                String title = getCreateModelType(KEY_ENTRYENTITYPAGE, KEY_TITLE);
                if (title == null) {
                    return;
                }
                // Only the two titles built by loadMobilePageType are recognised. Any other title
                // leaves modelType empty.
                if (ResManager.loadKDString("表单", "BizPageNewGuidePlugin_15", BOS_DEVPORTAL_PLUGIN).equals(title)) {
                    modelType = "MobileFormModel";
                } else if (ResManager.loadKDString("新手向导", "BizPageNewGuidePlugin_16", BOS_DEVPORTAL_PLUGIN)
                        .equals(title)) {
                    modelType = "MobUserGuideFormModel";
                }
                this.getView().setVisible(Boolean.FALSE, new String[] { KEY_TYPESELECT });
                this.getView().setVisible(Boolean.TRUE, new String[] { KEY_CREATEWAYSELECT });
                this.getView().setVisible(Boolean.TRUE, new String[] { "createpage" });
                cacheJson.put(KEY_MODELTYPE, modelType);
                cacheJson.put(KEY_MODELTYPETITLE, title);
                if (way.indexOf(KEY_DEFAULT) != -1) {
                    cacheJson.put("way", KEY_DEFAULT);
                    goToDefaultPage();
                } else if (way.indexOf(KEY_TEMPLATE) != -1) {
                    cacheJson.put("way", KEY_TEMPLATE);
                    goToTemplatePage();
                }
                this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
            } else if ("layouttab".equals(currentTab)) {
                String title = getCreateModelType(KEY_ENTRYENTITYLAYOUT, KEY_TITLE1);
                if (title == null) {
                    return;
                }
                // The mobile layout grid has a single row, so this is the only title expected.
                if (ResManager.loadKDString("移动布局", "BizPageNewGuidePlugin_17", BOS_DEVPORTAL_PLUGIN).equals(title)) {
                    modelType = "layoutmobile";
                }
                this.getView().setVisible(Boolean.FALSE, new String[] { KEY_TYPESELECT });
                this.getView().setVisible(Boolean.TRUE, new String[] { KEY_CREATEWAYSELECT });
                // Mobile layouts show "createmobilelayout" instead of "createpage". lastStep1
                // hides both.
                this.getView().setVisible(Boolean.TRUE, new String[] { "createmobilelayout" });
                cacheJson.put(KEY_MODELTYPE, modelType);
                cacheJson.put(KEY_MODELTYPETITLE, title);
                if (way.indexOf(KEY_DEFAULT) != -1) {
                    cacheJson.put("way", KEY_DEFAULTMOBILE);
                    goToDefaultMobileLayout();
                } else if (way.indexOf(KEY_TEMPLATE) != -1) {
                    cacheJson.put("way", KEY_TEMPLATEMOBILE);
                    goToTemplateMobileLayout();
                }
                this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
            }
        }
        // The cache is reloaded here, so any change to the local copy above that was not put back
        // is dropped. Only the blank-page flag is added to the stored state.
        cacheJson = getCacheJson();
        // Stored inverted: a parameter form or light card, where showBlankPage is true, stores
        // false. All other types store true.
        cacheJson.put(KEY_SHOWBLANKPAGE, !showBlankPage);
        this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
        // The default tile ends visible only when showBlankPage is true, overriding every earlier
        // visibility call for it in this method, including the one at the start.
        this.getView().setVisible(showBlankPage, new String[] { KEY_DEFAULTPAGE });
    }

    /**
     * lastStep1 <br>
     * 描述：上一步1 回到第一页
     */
    private void lastStep1() {
        // Returns to the type-selection panel. A stored extend way is dropped, so an extend choice
        // does not carry over to the next type chosen.
        JSONObject cacheJson = getCacheJson();
        String way = cacheJson.getString("way");
        if (KEY_EXTEND.equals(way)) {
            cacheJson.remove("way");
            this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
        }
        this.getView().setVisible(Boolean.TRUE, new String[] { KEY_TYPESELECT });
        this.getView().setVisible(Boolean.FALSE, new String[] { KEY_CREATEWAYSELECT });
        this.getView().setVisible(Boolean.FALSE, new String[] { KEY_CREATEPAGE });
        this.getView().setVisible(Boolean.FALSE, new String[] { "createmobilelayout" });
        // 轻量卡片
        if (this.getModel().getEntryCurrentRowIndex("entryentitypage") == 6) {
            this.getView().setVisible(Boolean.TRUE, new String[] { KEY_TEMPLATEPAGE });
            cacheJson.remove("way");
            this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
        }
        // Re-highlights the template tile on every back step, matching the preselection made in
        // afterCreateNewData.
        goToTemplatePage();
    }

    /**
     * nextStep1 <br>
     * 描述：下一步1 新建的页面上的下一步
     */
    private void nextStep1() {
        // Opens the sub-form for the stored way inside "newpage" and passes the inputs gathered so
        // far. Inputs cached by an earlier round trip, such as defaultname after defaultPageClose,
        // are sent back so the sub-form reopens with them. On the first visit they are null.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String bizAppId = (String) fsp.getCustomParam(KEY_BIZAPPID);
        String bizUnitId = (String) fsp.getCustomParam(KEY_BIZUNITID);
        String pageType = (String) fsp.getCustomParam(KEY_PAGETYPE);
        JSONObject cacheJson = getCacheJson();
        String way = cacheJson.getString("way");
        String modelType = cacheJson.getString(KEY_MODELTYPE);
        // A mobile layout that still holds the plain template way, as written by
        // afterCreateNewData or a PC tile click, goes to the mobile template sub-form.
        if (KEY_TEMPLATE.equals(way) && "layoutmobile".equals(modelType)) {
            way = KEY_TEMPLATEMOBILE;
        }
        String modelTypeTitle = cacheJson.getString(KEY_MODELTYPETITLE);
        Map<String, Object> map = new HashMap<String, Object>(8);
        FormShowParameter parameter = new FormShowParameter();
        // 默认页面
        if (KEY_DEFAULT.equals(way)) {
            map.put("name", cacheJson.get("defaultname"));
            map.put(KEY_NUMBER, cacheJson.get("defaultnumber"));
            map.put(KEY_PARATYPE, cacheJson.get(KEY_DEFAULTPARATYPE));
            parameter.setFormId("bos_devp_newdefaultpage_p");
            CloseCallBack defaultPageCallBack = new CloseCallBack(this, "defaultPageClose");
            parameter.setCloseCallBack(defaultPageCallBack);
            // 模板创建
        } else if (KEY_TEMPLATE.equals(way)) {
            // The template way sends the title, the page type and the inverted blank-page flag.
            // closedCallBack forwards any non-null template result to the parent.
            map.put(KEY_MODELTYPETITLE, modelTypeTitle);
            map.put(KEY_PAGETYPE, pageType);
            map.put(KEY_SHOWBLANKPAGE, cacheJson.get(KEY_SHOWBLANKPAGE));
            parameter.setFormId("bos_devp_newtemppage_p");
            CloseCallBack templatePageCallBack = new CloseCallBack(this, "templatePageClose");
            parameter.setCloseCallBack(templatePageCallBack);
            // 继承现有表单
        } else if (KEY_INHERIT.equals(way)) {
            // The inherit way sends empty parent entity fields, plus the cached name, number,
            // parameter type and an inherit type such as "extapp" set by nextStep.
            map.put("name", cacheJson.get("inheritname"));
            map.put(KEY_NUMBER, cacheJson.get("inheritnumber"));
            map.put(KEY_PARENTENTITY, "");
            map.put(KEY_PARENTENTITYID, "");
            map.put(KEY_PARATYPE, cacheJson.get(KEY_DEFAULTPARATYPE));
            map.put(KEY_INHERITTYPE, cacheJson.get(KEY_INHERITTYPE));
            parameter.setFormId("bos_devp_newinheritpage_p");
            CloseCallBack inheritPageCallBack = new CloseCallBack(this, KEY_INHERITPAGECLOSE);
            parameter.setCloseCallBack(inheritPageCallBack);
            // 应用继承
        } else if (KEY_EXTEND.equals(way)) {
            // The extend way opens the same sub-form with the same action id as inherit. It sends
            // refAppId, saved by nextStep for base data, in place of the name, number and inherit
            // type.
            map.put(KEY_PARENTENTITY, "");
            map.put(KEY_PARENTENTITYID, "");
            map.put(KEY_PARATYPE, cacheJson.get(KEY_DEFAULTPARATYPE));
            map.put(KEY_REFAPPID, cacheJson.get(KEY_REFAPPID));
            parameter.setFormId("bos_devp_newinheritpage_p");
            CloseCallBack inheritPageCallBack = new CloseCallBack(this, KEY_INHERITPAGECLOSE);
            parameter.setCloseCallBack(inheritPageCallBack);
            // 移动默认
        } else if ("defaultmobile".equals(way)) {
            // The mobile default way passes the cached layout name, number and entity. The same
            // map is set as the "configinfo" parameter and also as the custom parameters below.
            map.put("name", cacheJson.get("layoutname"));
            map.put(KEY_NUMBER, cacheJson.get("layoutnumber"));
            map.put(KEY_BIZENTITY, cacheJson.get(KEY_BIZENTITY));
            parameter.setFormId(KEY_BOS_DEVP_NEWDEFAULTLAYOUT);
            parameter.setCustomParam("configinfo", map);
            CloseCallBack callBack = new CloseCallBack(this, "defaultMobilePageClose");
            parameter.setCloseCallBack(callBack);
            // 移动模板
        } else if ("templatemobile".equals(way)) {
            // The mobile template way sends back the row and config cached from the last
            // templateMobilePageClose.
            map.put("row", cacheJson.get("row"));
            map.put(KEY_CONFIG, cacheJson.get(KEY_CONFIG));
            parameter.setFormId("bos_devp_tplmobpagenew");
            CloseCallBack callBack = new CloseCallBack(this, "templateMobilePageClose");
            parameter.setCloseCallBack(callBack);
        } else {
            // Reached when no way is stored, for example after lastStep1 dropped extend or
            // nextStep cleared inherit for base data. It shows a tip, and no sub-form opens.
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一种创建方式。", "BizPageNewGuidePlugin_18", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // The common parameters are added after the branch, so they overwrite any same-named key a
        // branch put in the map.
        map.put(KEY_MODELTYPE, modelType);
        map.put(KEY_BIZAPPID, bizAppId);
        map.put(KEY_BIZUNITID, bizUnitId);
        // Every way opens inside the "newpage" container, which replaces the creation-way panel.
        // closedCallBack reverses the swap when the sub-form returns inputs rather than a finished
        // result.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(KEY_NEWPAGE);
        parameter.setCustomParams(map);
        this.getView().showForm(parameter);
        this.getView().setVisible(Boolean.TRUE, new String[] { KEY_NEWPAGE });
        this.getView().setVisible(Boolean.FALSE, new String[] { KEY_CREATEWAYSELECT });
    }

    /**
     * closedCallBack <br>
     * 描述：新建页面回调执行
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        // 默认创建返回信息
        if ("defaultPageClose".equals(e.getActionId())) {
            // For each action id except the template one, null return data changes nothing, and
            // "newpage" stays shown.
            if (e.getReturnData() != null) {
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                // Return data with none of the input keys is treated as a final result. It is
                // forwarded to the parent and the wizard closes, but only if the data carries
                // "success". Otherwise nothing changes. Data holding any input key is a back step:
                // the inputs are cached for nextStep1 and the creation-way panel returns.
                if (returnData.get("name") == null && returnData.get(KEY_NUMBER) == null
                        && returnData.get(KEY_PARATYPE) == null) {
                    if (returnData.get(KEY_SUCCESS) != null) {
                        // 返回给父窗口
                        this.getView().returnDataToParent(returnData);
                        this.getView().close();
                    }
                } else {
                    JSONObject cacheJson = getCacheJson();
                    cacheJson.put("defaultname", returnData.get("name"));
                    // These casts require the number and parameter type to be Strings or null. Any
                    // other type throws ClassCastException.
                    cacheJson.put("defaultnumber", (String) returnData.get(KEY_NUMBER));
                    cacheJson.put(KEY_DEFAULTPARATYPE, (String) returnData.get(KEY_PARATYPE));
                    this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
                    this.getView().setVisible(Boolean.FALSE, new String[] { KEY_NEWPAGE });
                    this.getView().setVisible(Boolean.TRUE, new String[] { KEY_CREATEWAYSELECT });

                }
            }
        }
        // 模板创建返回信息
        else if ("templatePageClose".equals(e.getActionId())) {
            // Template results are not inspected. The panels are swapped back first, then any
            // non-null data is forwarded and the wizard closes.
            this.getView().setVisible(Boolean.FALSE, new String[] { KEY_NEWPAGE });
            this.getView().setVisible(Boolean.TRUE, new String[] { KEY_CREATEWAYSELECT });
            if (e.getReturnData() != null) {
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                // 返回给父视图
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
        // 继承创建返回信息
        else if (KEY_INHERITPAGECLOSE.equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                // Inherit and extend share this branch. parententity is one of the input keys
                // tested, while parententityid is cached below but not tested.
                if (returnData.get("name") == null && returnData.get(KEY_NUMBER) == null
                        && returnData.get(KEY_PARENTENTITY) == null && returnData.get(KEY_PARATYPE) == null) {
                    if (returnData.get(KEY_SUCCESS) != null) {
                        // 返回给父窗口
                        this.getView().returnDataToParent(returnData);
                        this.getView().close();
                    }
                } else {
                    JSONObject cacheJson = getCacheJson();
                    cacheJson.put("inheritname", returnData.get("name"));
                    cacheJson.put("inheritnumber", (String) returnData.get(KEY_NUMBER));
                    cacheJson.put(KEY_PARENTENTITY, (String) returnData.get(KEY_PARENTENTITY));
                    cacheJson.put(KEY_PARENTENTITYID, (String) returnData.get(KEY_PARENTENTITYID));
                    cacheJson.put(KEY_DEFAULTPARATYPE, (String) returnData.get(KEY_PARATYPE));
                    this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
                    this.getView().setVisible(Boolean.FALSE, new String[] { KEY_NEWPAGE });
                    this.getView().setVisible(Boolean.TRUE, new String[] { KEY_CREATEWAYSELECT });
                }
            }
        }
        // 移动默认返回信息
        else if ("defaultMobilePageClose".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                if (returnData.get("name") == null && returnData.get(KEY_NUMBER) == null
                        && returnData.get(KEY_BIZENTITY) == null) {
                    if (returnData.get(KEY_SUCCESS) != null) {
                        // 返回给父窗口
                        this.getView().returnDataToParent(returnData);
                        this.getView().close();
                    }
                } else {
                    JSONObject cacheJson = getCacheJson();
                    cacheJson.put("layoutname", returnData.get("name"));
                    cacheJson.put("layoutnumber", (String) returnData.get(KEY_NUMBER));
                    cacheJson.put(KEY_BIZENTITY, (String) returnData.get(KEY_BIZENTITY));
                    this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
                    this.getView().setVisible(Boolean.FALSE, new String[] { KEY_NEWPAGE });
                    this.getView().setVisible(Boolean.TRUE, new String[] { KEY_CREATEWAYSELECT });
                }
            }
        }
        // 移动模板创建返回信息
        else if ("templateMobilePageClose".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                // The input keys tested here are "row" and "configinfo", while the config that
                // gets cached is read from "config".
                if (returnData.get("row") == null && returnData.get("configinfo") == null) {
                    if (returnData.get(KEY_SUCCESS) != null) {
                        // 返回给父窗口
                        this.getView().returnDataToParent(returnData);
                        this.getView().close();
                    }
                } else {
                    JSONObject cacheJson = getCacheJson();
                    // The row is stored as its string form, and null stays null, so any returned
                    // type goes into the JSON as text.
                    cacheJson.put("row", returnData.get("row") == null ? null : returnData.get("row").toString());
                    cacheJson.put(KEY_CONFIG, returnData.get(KEY_CONFIG));
                    this.getPageCache().put(KEY_CACHEMAP, cacheJson.toJSONString());
                    this.getView().setVisible(Boolean.FALSE, new String[] { KEY_NEWPAGE });
                    this.getView().setVisible(Boolean.TRUE, new String[] { KEY_CREATEWAYSELECT });
                }
            }
        }
        // 查询列表、布局
        else if ("queryModelPageClose".equals(e.getActionId()) || "layoutPageClose".equals(e.getActionId())) {
            if (e.getReturnData() != null) {
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                // Query list and layout share this branch. A back step returns to type selection,
                // because these paths never showed the creation-way panel.
                if (returnData.get("name") == null && returnData.get(KEY_NUMBER) == null
                        && returnData.get(KEY_BIZENTITY) == null) {
                    if (returnData.get(KEY_SUCCESS) != null) {
                        // 返回给父窗口
                        this.getView().returnDataToParent(returnData);
                        this.getView().close();
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] { KEY_NEWPAGE });
                    this.getView().setVisible(Boolean.TRUE, new String[] { KEY_TYPESELECT });
                }
            }
        }
    }

    /**
     * loadPageType <br>
     * 描述：PC端页面类型
     */
    @SuppressWarnings("PMD.AvoidReassigningLoopVariables")
    private void loadPageType() {
        // 页面下添加8个子项
        int pageNum = 8;
        // Creates eight rows, then fills the image, title and description of each by fixed index.
        // nextStep matches these titles, and matches the light card by row index 6, so row order
        // and resource ids must stay aligned with those checks.
        this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITYPAGE, pageNum);
        // 动态表单 index = 0
        this.getModel().setValue(KEY_IMAGE, UrlService.getDomainContextUrl() + DYN_IMGFULLURL, 0);
        this.getModel()
                .setValue(
                        KEY_TITLE, ResManager.loadKDString("动态表单", "BizPageNewGuidePlugin_5", BOS_DEVPORTAL_PLUGIN), 0);
        this.getModel()
                .setValue(KEY_DESCRIPTION,
                        ResManager.loadKDString("能提供最高灵活度的开发模板，但存储和查询都通过插件自行完成。", "BizPageNewGuidePlugin_48",
                                BOS_DEVPORTAL_PLUGIN),
                        0);
        // 单据 index = 1
        this.getModel().setValue(KEY_IMAGE, UrlService.getDomainContextUrl() + BILL_IMGFULLURL, 1);
        this.getModel().setValue(KEY_TITLE, ResManager.loadKDString("单据", "BizPageNewGuidePlugin_6", BOS_DEVPORTAL_PLUGIN),
                1);
        this.getModel()
                .setValue(KEY_DESCRIPTION,
                        ResManager.loadKDString("应用最为广泛的业务对象，用于保存流水数据，存储和查询由框架提供。", "BizPageNewGuidePlugin_49",
                                BOS_DEVPORTAL_PLUGIN),
                        1);
        // 基础资料 index = 2
        this.getModel().setValue(KEY_IMAGE, UrlService.getDomainContextUrl() + BASIC_IMGFULLURL, 2);
        this.getModel().setValue(KEY_TITLE,
                ResManager.loadKDString("基础资料", "BizPageNewGuidePlugin_7", BOS_DEVPORTAL_PLUGIN), 2);
        this.getModel()
                .setValue(KEY_DESCRIPTION,
                        ResManager.loadKDString("能以一个编码代表某个业务对象，物料、币别、科目都是基础资料的典型代表。", "BizPageNewGuidePlugin_50",
                                BOS_DEVPORTAL_PLUGIN),
                        2);
        // 报表 index = 3
        this.getModel().setValue(KEY_IMAGE, UrlService.getDomainContextUrl() + REPORT_IMGFULLURL, 3);
        this.getModel().setValue(KEY_TITLE, ResManager.loadKDString("报表", "BizPageNewGuidePlugin_9", BOS_DEVPORTAL_PLUGIN),
                3);
        this.getModel()
                .setValue(KEY_DESCRIPTION,
                        ResManager.loadKDString("以竖型报告样式展示用户动态经营数据，每一个报表对应一个过滤条件。", "BizPageNewGuidePlugin_51",
                                BOS_DEVPORTAL_PLUGIN),
                        3);
        // 参数 index = 4
        this.getModel().setValue(KEY_IMAGE, UrlService.getDomainContextUrl() + PARAM_IMGFULLURL, 4);
        this.getModel().setValue(KEY_TITLE,
                ResManager.loadKDString("参数", "BizPageNewGuidePlugin_10", BOS_DEVPORTAL_PLUGIN), 4);
        this.getModel()
                .setValue(KEY_DESCRIPTION,
                        ResManager.loadKDString("提供ERP公共、云、应用、单据等级别参数设置，云参数和应用参数支持集团管控。", "BizPageNewGuidePlugin_52",
                                BOS_DEVPORTAL_PLUGIN),
                        4);
        // 卡片 index = 5
        this.getModel().setValue(KEY_IMAGE, UrlService.getDomainContextUrl() + CARD_IMGFULLURL, 5);
        this.getModel()
                .setValue(
                        KEY_TITLE, ResManager.loadKDString("卡片", "BizPageNewGuidePlugin_11", BOS_DEVPORTAL_PLUGIN), 5);
        this.getModel()
                .setValue(KEY_DESCRIPTION,
                        ResManager.loadKDString("可重复使用的对象，可以将多个卡片组装成一个复杂单据。", "BizPageNewGuidePlugin_53",
                                BOS_DEVPORTAL_PLUGIN),
                        5);
        // 轻量卡片 index = 6
        this.getModel().setValue(KEY_IMAGE, UrlService.getDomainContextUrl() + CARD_IMGFULLURL, 6);
        // Row 6 is the light card. nextStep and lastStep1 identify it by index, not by title.
        this.getModel()
                .setValue(KEY_TITLE, ResManager.loadKDString("轻量卡片", "BizPageNewGuidePlugin_41", BOS_DEVPORTAL_PLUGIN),
                        6);
        this.getModel()
                .setValue(KEY_DESCRIPTION,
                        ResManager.loadKDString("轻量卡片在云之家、微信等第三方应用中引用。", "BizPageNewGuidePlugin_54", BOS_DEVPORTAL_PLUGIN),
                        6);
        // 日志表单 index = 7
        this.getModel().setValue(KEY_IMAGE, UrlService.getDomainContextUrl() + CARD_IMGFULLURL, 7);
        this.getModel().setValue(KEY_TITLE,
                ResManager.loadKDString("日志表单", "BizPageNewGuidePlugin_44", BOS_DEVPORTAL_PLUGIN), 7);
        this.getModel().setValue(KEY_DESCRIPTION,
                ResManager.loadKDString("支持ES和DB两种存储模式。日志表单记录日志详情，列表提供日志浏览和搜索。", "BizPageNewGuidePlugin_55",
                        BOS_DEVPORTAL_PLUGIN),
                7);
    }

    /**
     * loadOtherPageType <br>
     * 描述：其他页面类型
     */
    @SuppressWarnings("PMD.AvoidReassigningLoopVariables")
    private void loadOtherPageType() {
        // 页面下添加2个子项
        int pageNum = 2;
        // The other grid is filled only when its control is on the form. Otherwise it stays empty,
        // and the other tab has no rows to choose.
        if (this.getControl(KEY_ENTRYENTITYOTHER) != null) {
            this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITYOTHER, pageNum);
            // 余额表 index = 0
            this.getModel().setValue("otherimage", UrlService.getDomainContextUrl() + CARD_IMGFULLURL, 0);
            this.getModel()
                    .setValue(KEY_OTHERTITLE,
                            ResManager.loadKDString("余额表", "BizPageNewGuidePlugin_13", BOS_DEVPORTAL_PLUGIN), 0);
            this.getModel().setValue("otherdescription",
                    ResManager.loadKDString("存储即时余额，期间余额。", "BizPageNewGuidePlugin_31", BOS_DEVPORTAL_PLUGIN), 0);
            // The second description field is set to an empty string for both rows.
            this.getModel().setValue("otherdescription2", "", 0);
            // 查询列表 index = 1
            this.getModel().setValue("otherimage", UrlService.getDomainContextUrl() + CARD_IMGFULLURL, 1);
            this.getModel().setValue(KEY_OTHERTITLE,
                    ResManager.loadKDString("查询列表", "BizPageNewGuidePlugin_14", BOS_DEVPORTAL_PLUGIN), 1);
            this.getModel().setValue("otherdescription",
                    ResManager.loadKDString("查询列表表单", "BizPageNewGuidePlugin_32", BOS_DEVPORTAL_PLUGIN), 1);
            this.getModel().setValue("otherdescription2", "", 1);
        }
    }

    /**
     * loadLayoutType <br>
     * 描述：PC端布局类型
     */
    private void loadLayoutType() {
        // One layout row is always built, plus a print template row when the design service
        // reports old print as not closed. For example, isOldPrintClose returning false gives
        // layoutNum 2, so rows 0 and 1 are filled.
        int layoutNum = 1;
        boolean closed = getOrCreateDesignService().isOldPrintClose();
        if (!closed) {
            layoutNum += 1;
        }
        this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITYLAYOUT, layoutNum);
        // 布局 index = 0
        this.getModel().setValue(KEY_IMAGE1, UrlService.getDomainContextUrl() + LAYOUT_IMGFULLURL, 0);
        this.getModel()
                .setValue(
                        KEY_TITLE1, ResManager.loadKDString("布局", "BizPageNewGuidePlugin_1", BOS_DEVPORTAL_PLUGIN), 0);
        this.getModel()
                .setValue(KEY_DESCRIPTION31, ResManager.loadKDString(
                        "支持一个基础资料和单据设置不同的界面配置，以供在不同场景下调用。", "BizPageNewGuidePlugin_56", BOS_DEVPORTAL_PLUGIN), 0);
        // 打印模板 index = 1
        if (layoutNum == 2) {
            this.getModel().setValue(KEY_IMAGE1, UrlService.getDomainContextUrl() + PRINT_IMGFULLURL, 1);
            this.getModel().setValue(KEY_TITLE1,
                    ResManager.loadKDString("打印模板", "BizPageNewGuidePlugin_12", BOS_DEVPORTAL_PLUGIN), 1);
            this.getModel().setValue(KEY_DESCRIPTION31,
                    ResManager.loadKDString("支持维护单据的打印模板，一张单据可以设置多个打印模板。", "BizPageNewGuidePlugin_57", BOS_DEVPORTAL_PLUGIN),
                    1);
        }

    }

    /**
     * loadMobilePageType <br>
     * 描述：移动加载页面类型
     */
    private void loadMobilePageType() {
        // 页面下添加2个子项
        int pageNum = 2;
        // Two mobile page rows. nextStep's mobile branch maps their titles to the mobile model
        // types.
        this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITYPAGE, pageNum);
        // 表单 index = 0
        this.getModel().setValue(KEY_IMAGE, UrlService.getDomainContextUrl() + DYN_IMGFULLURL, 0);
        this.getModel().setValue(KEY_TITLE,
                ResManager.loadKDString("表单", "BizPageNewGuidePlugin_15", BOS_DEVPORTAL_PLUGIN), 0);
        this.getModel().setValue(KEY_DESCRIPTION,
                ResManager.loadKDString("移动版的动态表单。", "BizPageNewGuidePlugin_37", BOS_DEVPORTAL_PLUGIN), 0);
        // 新手向导 index = 1
        this.getModel().setValue(KEY_IMAGE, UrlService.getDomainContextUrl() + GUIDE_IMGFULLURL, 1);
        this.getModel().setValue(KEY_TITLE,
                ResManager.loadKDString("新手向导", "BizPageNewGuidePlugin_16", BOS_DEVPORTAL_PLUGIN), 1);
        this.getModel().setValue(KEY_DESCRIPTION,
                ResManager.loadKDString("移动版的一种特殊的动态表单，设置用户首次进入某个移动单据时，引导其学习使用。", "BizPageNewGuidePlugin_58",
                        BOS_DEVPORTAL_PLUGIN),
                1);
    }

    /**
     * loadMobileLayoutType <br>
     * 描述：移动加载布局类型
     */
    private void loadMobileLayoutType() {
        // Mobile has a single layout row, so index 0 is its only index.
        this.getModel().createNewEntryRow(KEY_ENTRYENTITYLAYOUT);
        // 移动布局 index = 0
        this.getModel().setValue(KEY_IMAGE1, UrlService.getDomainContextUrl() + LAYOUT_IMGFULLURL, 0);
        this.getModel().setValue(KEY_TITLE1,
                ResManager.loadKDString("移动布局", "BizPageNewGuidePlugin_17", BOS_DEVPORTAL_PLUGIN), 0);
        this.getModel().setValue(KEY_DESCRIPTION31,
                ResManager.loadKDString("移动版的布局。", "BizPageNewGuidePlugin_40", BOS_DEVPORTAL_PLUGIN), 0);
    }

    /**
     * getCacheJson <br>
     * 描述：获取缓存信息
     */
    private JSONObject getCacheJson() {
        // Builds a new object on every call: an empty one when nothing is cached, otherwise one
        // parsed from the stored string. Changes are lost unless they are written back with
        // getPageCache().put, which is why each caller puts after changing it.
        String cache = this.getPageCache().get(KEY_CACHEMAP);
        JSONObject cacheJson = null;
        if (cache == null) {
            cacheJson = new JSONObject();
        } else {
            cacheJson = JSONObject.parseObject(cache);
        }
        return cacheJson;
    }

    private IFormDesignService getOrCreateDesignService() {
        // Created on first use by class name through TypesContainer, then the static instance is
        // reused by this and every later plugin instance.
        if (formDesignService == null) {
            formDesignService = (IFormDesignService) TypesContainer
                    .createInstance("kd.bos.designer.PrintDesignerService");
        }
        return formDesignService;
    }
}
