/*
 * Fills a script-sample catalogue form with a navigation anchor and a set of sample grids, and
 * opens a sample detail form when a grid row is clicked. After new data is created, setAnchorData
 * sends a list of target/caption items to the anchor control, and then setSampleData creates rows
 * in each entryentityN grid and fills that grid's samplenameN, sampleformidN and sampleimageN
 * fields. registerListener attaches this plugin as the row-click listener of the grids.
 * entryRowClick takes the numeric suffix of the clicked grid's key and uses it to read the
 * matching fields of the clicked row. A row whose form id is empty only shows a notification and
 * opens nothing.
 */
package kd.bos.devportal.script.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 脚本样例
 */
public class ScriptSampleListPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class, so each
     * caption and notice is looked up under this one project with its own ScriptSampleListPlugin_N
     * key.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * Key of the one-row grid. setSampleData uses it to create that row, and entryRowClick
     * compares the clicked key against it to decide the type parameter.
     */
    private static final String ENTRYENTITY3 = "entryentity3";

    /**
     * Map keys of one anchor item: CAPTION holds the localized label and TARGET holds the string
     * the anchor entry points at. setAnchorData builds every item with exactly these two keys.
     */
    private static final String CAPTION = "caption";
    private static final String TARGET = "target";

    /**
     * Field keys of grid entryentity1. The trailing 1 must equal the grid key's suffix, because
     * entryRowClick rebuilds samplenameN and sampleformidN from that suffix, e.g. entryentity1
     * gives sampleformid1.
     */
    private static final String SAMPLENAME1 = "samplename1";
    private static final String SAMPLEFORMID1 = "sampleformid1";
    private static final String SAMPLEIMAGE1 = "sampleimage1";

    /**
     * Icon path shared by the rows of grids 2, 3, 5, 8 and 13 that have a form id. The rows of
     * entryentity1 that have a form id use their own icons instead.
     */
    private static final String GDZC_GONGZUOLIANGBIANGENGDAN_48_48 =
        "/icons/pc/entrance/gdzc_gongzuoliangbiangengdan_48_48.png";

    /**
     * Field keys of grids entryentity4, entryentity8 and entryentity13 follow the same suffix rule
     * as SAMPLENAME1. The other grids write their field keys as literals inline.
     */
    private static final String SAMPLENAME4 = "samplename4";
    private static final String SAMPLEFORMID4 = "sampleformid4";
    private static final String SAMPLEIMAGE4 = "sampleimage4";

    private static final String SAMPLENAME8 = "samplename8";
    private static final String SAMPLEFORMID8 = "sampleformid8";
    private static final String SAMPLEIMAGE8 = "sampleimage8";

    private static final String SAMPLENAME13 = "samplename13";
    private static final String SAMPLEFORMID13 = "sampleformid13";
    private static final String SAMPLEIMAGE13 = "sampleimage13";

    /**
     * Runs once the form's new data exists. The anchor items are sent first and the grids are
     * filled second; neither method reads what the other writes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setAnchorData();
        setSampleData();
    }

    /**
     * Handles a click in any registered grid. It derives the field suffix from the grid key, reads
     * the row's form id and caption, and picks a type. It then opens bos_devp_sampledetail in a
     * new window and passes these three values as custom parameters.
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        // Row index of the clicked entry, used directly as the row argument of both getValue calls
        // below.
        int row = e.getRow();
        // The event source is the grid that raised the click, so its key tells which entryentityN
        // was clicked.
        Control c = (Control) e.getSource();
        // Every key registered in registerListener is entryentity followed by digits, so the split
        // below yields an empty first element and the digits second. For entryentity13 the index
        // is 13, which selects sampleformid13 and samplename13. A key without that text would
        // leave no second element.
        String key = c.getKey();
        // 单据体标识的数字后缀对应样例字段的后缀
        String index = key.split("entryentity")[1];

        // Both reads return whatever setSampleData stored for this grid and row. They depend on
        // the suffixed fields existing on the form.
        String formId = (String) getModel().getValue("sampleformid" + index, row);
        String caption = (String) getModel().getValue("samplename" + index, row);
        // setSampleData writes an empty form id for samples that have no target form, so a click
        // on such a row only shows the notice and returns before any form is opened. isBlank also
        // catches null.
        if (StringUtils.isBlank(formId)) {
            getView().showTipNotification(ResManager.loadKDString("该脚本样例还在进行中。", "ScriptSampleListPlugin_0",
                BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }

        // Default type for every grid key not matched by the two checks below.
        String type = "form";
        // For entryentity12 the type depends on the caption. A caption that ends with the
        // localized 列表 text gives list, so a caption such as 标准单据列表 would yield list. Any other
        // caption, including null, yields bill.
        if ("entryentity12".equals(key)) {
            if ((caption != null) && caption.endsWith(ResManager.loadKDString("列表", "ScriptSampleListPlugin_1",
                BOS_DEVPORTAL_PLUGIN, new Object[0]))) {
                type = "list";
            } else {
                type = "bill";
            }
        }

        // This check runs after the branch above, so "entryentity3" always ends up as "bill".
        if (ENTRYENTITY3.equals(key)) {
            type = "bill";
        }

        // Opens the shared detail form bos_devp_sampledetail rather than the sample form itself.
        // The sample's own form id travels only as the formid custom parameter.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_sampledetail");
        // 设置目标标签页的caption
        parameter.setCaption(ResManager.loadKDString("脚本样例", "ScriptSampleListPlugin_2", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        // 设置打开方式
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        // The tab caption set above is the fixed localized title. The clicked row's own caption is
        // passed separately as the caption parameter, next to formid and the computed type.
        parameter.setCustomParam("formid", formId);
        parameter.setCustomParam("caption", caption);
        parameter.setCustomParam("type", type);
        // The form is shown only after every parameter is set; a blank form id never reaches this
        // line because of the early return.
        getView().showForm(parameter);

    }

    /**
     * Adds this plugin as the row-click listener of grids entryentity1 to entryentity11 and
     * entryentity13. Only grids registered here reach entryRowClick. Each of their keys has the
     * entryentity-plus-digits form that entryRowClick splits on.
     */
    @Override
    public void registerListener(EventObject e) {
        // 控件字段
        AbstractGrid grid1 = getControl("entryentity1");
        // Each getControl result is used as an AbstractGrid, so a key registered here must name a
        // grid control on the form.
        grid1.addRowClickListener(this);
        // 动态表单
        AbstractGrid grid2 = getControl("entryentity2");
        grid2.addRowClickListener(this);
        // 单据样例
        AbstractGrid grid3 = getControl("entryentity3");
        grid3.addRowClickListener(this);
        // 列表样例
        AbstractGrid grid4 = getControl("entryentity4");
        grid4.addRowClickListener(this);
        // 操作插件样例
        AbstractGrid grid5 = getControl("entryentity5");
        grid5.addRowClickListener(this);
        // 单元测试插件样例
        AbstractGrid grid6 = getControl("entryentity6");
        grid6.addRowClickListener(this);
        // 工作流插件样例
        AbstractGrid grid7 = getControl("entryentity7");
        grid7.addRowClickListener(this);
        // WebAPI插件样例
        AbstractGrid grid8 = getControl("entryentity8");
        grid8.addRowClickListener(this);
        // 移动单据样例
        AbstractGrid grid9 = getControl("entryentity9");
        grid9.addRowClickListener(this);
        // 单据转换样例
        AbstractGrid grid10 = getControl("entryentity10");
        grid10.addRowClickListener(this);
        // 单据反写插件样例
        AbstractGrid grid11 = getControl("entryentity11");
        grid11.addRowClickListener(this);
        // 常用代码样例
        AbstractGrid grid13 = this.getControl("entryentity13");
        grid13.addRowClickListener(this);
    }

    /**
     * Builds the anchor control's items list, with one map per section holding a target and a
     * caption. It then pushes the list with updateControlMetadata under the key items.
     */
    private void setAnchorData() {

        // Initial capacity 16, the same as the HashMap default. The anchor map gets a single entry
        // and each item map gets two.
        Map<String, Object> anchor = new HashMap<>(16);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        // The item variables carry numbers, but the list keeps the order of the add calls, not
        // numeric order: 13, 1, 2, 8, 3, 5, 4, 6, 7, 9, 10, 11.
        Map<String, Object> item13 = new HashMap<>(16);
        item13.put(TARGET, "commoncodeplugin");
        // The caption is loaded by resource key, with the Chinese text given alongside the key;
        // keys _3 to _14 cover the twelve anchor captions in add order.
        item13.put(CAPTION, ResManager.loadKDString("常用代码", "ScriptSampleListPlugin_3", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        items.add(item13);

        Map<String, Object> item1 = new HashMap<>(16);
        item1.put(TARGET, "controlfield");
        item1.put(CAPTION, ResManager.loadKDString("控件字段", "ScriptSampleListPlugin_4", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        items.add(item1);

        Map<String, Object> item2 = new HashMap<>(16);
        item2.put(TARGET, "formplugin");
        item2.put(CAPTION, ResManager.loadKDString("表单插件", "ScriptSampleListPlugin_5", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        items.add(item2);

        Map<String, Object> item8 = new HashMap<>(16);
        item8.put(TARGET, "webbillapiplugin");
        item8.put(CAPTION, ResManager.loadKDString("web单据API插件", "ScriptSampleListPlugin_6", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        items.add(item8);

        Map<String, Object> item3 = new HashMap<>(16);
        item3.put(TARGET, "billplugin");
        item3.put(CAPTION, ResManager.loadKDString("单据插件", "ScriptSampleListPlugin_7", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        items.add(item3);

        Map<String, Object> item5 = new HashMap<>(16);
        item5.put(TARGET, "operateplugin");
        item5.put(CAPTION, ResManager.loadKDString("操作插件", "ScriptSampleListPlugin_8", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        items.add(item5);

        Map<String, Object> item4 = new HashMap<>(16);
        item4.put(TARGET, "listplugin");
        item4.put(CAPTION, ResManager.loadKDString("列表插件", "ScriptSampleListPlugin_9", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        items.add(item4);

        Map<String, Object> item6 = new HashMap<>(16);
        item6.put(TARGET, "unittestplugin");
        item6.put(CAPTION, ResManager.loadKDString("单元测试插件", "ScriptSampleListPlugin_10", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        items.add(item6);

        Map<String, Object> item7 = new HashMap<>(16);
        item7.put(TARGET, "wfplugin");
        item7.put(CAPTION, ResManager.loadKDString("工作流插件", "ScriptSampleListPlugin_11", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        items.add(item7);

        Map<String, Object> item9 = new HashMap<>(16);
        item9.put(TARGET, "mobbillplugin");
        item9.put(CAPTION, ResManager.loadKDString("移动端单据插件", "ScriptSampleListPlugin_12", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        items.add(item9);

        Map<String, Object> item10 = new HashMap<>(16);
        item10.put(TARGET, "billconvertplugin");
        item10.put(CAPTION, ResManager.loadKDString("单据转换插件", "ScriptSampleListPlugin_13", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        items.add(item10);

        Map<String, Object> item11 = new HashMap<>(16);
        item11.put(TARGET, "billrewriteplugin");
        item11.put(CAPTION, ResManager.loadKDString("单据反写插件", "ScriptSampleListPlugin_14", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        items.add(item11);

        // The metadata sent to the control is this one items entry, whose value is the ordered
        // list of twelve item maps.
        anchor.put("items", items);

        // Sends the metadata to the control keyed anchorcontrolap on the current view.
        this.getView().updateControlMetadata("anchorcontrolap", anchor);
    }

    /**
     * Fills each grid in two steps. batchCreateNewEntryRow adds the rows first, then setValue
     * writes name, form id and image by row index. Each row count must therefore cover the highest
     * index used after it, e.g. 12 rows for indices 0 to 11 in entryentity1.
     */
    private void setSampleData() {
        // Placeholder icon. It is used exactly on the rows whose form id is empty, the rows that
        // entryRowClick answers with a notice.
        String defaultImage = "/icons/pc/application/moren_48_48.png";

        // 控件字段
        this.getModel().batchCreateNewEntryRow("entryentity1", 12);

        // Sample names are loaded from ResManager by keys numbered from ScriptSampleListPlugin_15
        // upward, one key per row.
        this.getModel().setValue(SAMPLENAME1, ResManager.loadKDString("单据体样例", "ScriptSampleListPlugin_15",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
        // This id is what entryRowClick passes on as the formid parameter when row 0 is clicked.
        this.getModel().setValue(SAMPLEFORMID1, "bos_devp_entrygrid", 0);
        // Rows of entryentity1 that have a form id each get their own icon instead of the shared
        // GDZC_GONGZUOLIANGBIANGENGDAN_48_48 path.
        this.getModel().setValue(SAMPLEIMAGE1, "/icons/pc/other/script_danjuti_30_30.png", 0);

        this.getModel().setValue(SAMPLENAME1, ResManager.loadKDString("树样例", "ScriptSampleListPlugin_16",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 1);
        this.getModel().setValue(SAMPLEFORMID1, "bos_devp_tree", 1);
        this.getModel().setValue(SAMPLEIMAGE1, "/icons/pc/other/script_tree_30_30.png", 1);

        this.getModel().setValue(SAMPLENAME1, ResManager.loadKDString("图片选择器样例", "ScriptSampleListPlugin_17",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 2);
        this.getModel().setValue(SAMPLEFORMID1, "bos_devp_picturefield", 2);
        this.getModel().setValue(SAMPLEIMAGE1, "/icons/pc/other/script_picture_30_30.png", 2);

        this.getModel().setValue(SAMPLENAME1, ResManager.loadKDString("文本框样例", "ScriptSampleListPlugin_18",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 3);
        this.getModel().setValue(SAMPLEFORMID1, "bos_devp_textfield", 3);
        this.getModel().setValue(SAMPLEIMAGE1, "/icons/pc/other/script_text_30_30.png", 3);

        this.getModel().setValue(SAMPLENAME1, ResManager.loadKDString("下拉框样例", "ScriptSampleListPlugin_19",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 4);
        this.getModel().setValue(SAMPLEFORMID1, "bos_devp_combo", 4);
        this.getModel().setValue(SAMPLEIMAGE1, "/icons/pc/other/script_xialakuang_30_30.png", 4);

        this.getModel().setValue(SAMPLENAME1, ResManager.loadKDString("基础资料样例", "ScriptSampleListPlugin_20",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 5);
        this.getModel().setValue(SAMPLEFORMID1, "bos_devp_basedata", 5);
        this.getModel().setValue(SAMPLEIMAGE1, "/icons/pc/other/script_jichuziliao_30_30.png", 5);

        this.getModel().setValue(SAMPLENAME1, ResManager.loadKDString("标签样例", "ScriptSampleListPlugin_21",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 6);
        this.getModel().setValue(SAMPLEFORMID1, "bos_devp_label", 6);
        this.getModel().setValue(SAMPLEIMAGE1, "/icons/pc/other/label_30_30.png", 6);

        this.getModel().setValue(SAMPLENAME1, ResManager.loadKDString("附件面板样例", "ScriptSampleListPlugin_22",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 7);
        this.getModel().setValue(SAMPLEFORMID1, "bos_devp_attachmentpanel", 7);
        this.getModel().setValue(SAMPLEIMAGE1, "/icons/pc/other/script_fujianmianban_30_30.png", 7);

        this.getModel().setValue(SAMPLENAME1, ResManager.loadKDString("iframe样例", "ScriptSampleListPlugin_23",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 8);
        this.getModel().setValue(SAMPLEFORMID1, "bos_devp_iframe", 8);
        this.getModel().setValue(SAMPLEIMAGE1, "/icons/pc/other/script_iframe_30_30.png", 8);

        this.getModel().setValue(SAMPLENAME1, ResManager.loadKDString("单据列表样例", "ScriptSampleListPlugin_24",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 9);
        // Rows 9 to 11 of entryentity1 get an empty form id and the default icon, so clicking them
        // only shows the notice.
        this.getModel().setValue(SAMPLEFORMID1, "", 9);
        this.getModel().setValue(SAMPLEIMAGE1, defaultImage, 9);

        this.getModel().setValue(SAMPLENAME1, ResManager.loadKDString("图表样例", "ScriptSampleListPlugin_25",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 10);
        this.getModel().setValue(SAMPLEFORMID1, "", 10);
        this.getModel().setValue(SAMPLEIMAGE1, defaultImage, 10);

        this.getModel().setValue(SAMPLENAME1, ResManager.loadKDString("树型单据体样例", "ScriptSampleListPlugin_26",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 11);
        this.getModel().setValue(SAMPLEFORMID1, "", 11);
        this.getModel().setValue(SAMPLEIMAGE1, defaultImage, 11);

        // 动态表单
        this.getModel().batchCreateNewEntryRow("entryentity2", 2);

        // entryentity2 has two rows, and only row 0 carries a form id; row 1 falls back to the
        // default icon.
        this.getModel().setValue("samplename2", ResManager.loadKDString("动态表单样例", "ScriptSampleListPlugin_27",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
        this.getModel().setValue("sampleformid2", "bos_devp_formallevent", 0);
        this.getModel().setValue("sampleimage2", GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 0);

        this.getModel().setValue("samplename2", ResManager.loadKDString("移动端表单样例", "ScriptSampleListPlugin_28",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 1);
        this.getModel().setValue("sampleformid2", "", 1);
        this.getModel().setValue("sampleimage2", defaultImage, 1);

        // 单据样例
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY3, 1);

        // The single row of entryentity3. entryRowClick always sends type bill for a click here.
        this.getModel().setValue("samplename3", ResManager.loadKDString("单据样例", "ScriptSampleListPlugin_29",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
        this.getModel().setValue("sampleformid3", "bos_devp_sample_user", 0);
        this.getModel().setValue("sampleimage3", GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 0);

        // 列表样例
        this.getModel().batchCreateNewEntryRow("entryentity4", 4);

        // All four rows of entryentity4 get an empty form id and the default icon, so none of them
        // opens a detail form.
        this.getModel().setValue(SAMPLENAME4, ResManager.loadKDString("标准单据列表", "ScriptSampleListPlugin_30",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
        this.getModel().setValue(SAMPLEFORMID4, "", 0);
        this.getModel().setValue(SAMPLEIMAGE4, defaultImage, 0);

        this.getModel().setValue(SAMPLENAME4, ResManager.loadKDString("左树右表单据列表", "ScriptSampleListPlugin_31",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 1);
        this.getModel().setValue(SAMPLEFORMID4, "", 1);
        this.getModel().setValue(SAMPLEIMAGE4, defaultImage, 1);

        this.getModel().setValue(SAMPLENAME4, ResManager.loadKDString("树形基础资料列表", "ScriptSampleListPlugin_32",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 2);
        this.getModel().setValue(SAMPLEFORMID4, "", 2);
        this.getModel().setValue(SAMPLEIMAGE4, defaultImage, 2);

        this.getModel().setValue(SAMPLENAME4, ResManager.loadKDString("移动端列表", "ScriptSampleListPlugin_33",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 3);
        this.getModel().setValue(SAMPLEFORMID4, "", 3);
        this.getModel().setValue(SAMPLEIMAGE4, defaultImage, 3);

        // 操作插件样例
        this.getModel().batchCreateNewEntryRow("entryentity5", 1);

        // The single row of entryentity5 carries a form id and the shared icon, so its click opens
        // the detail form with type form.
        this.getModel().setValue("samplename5", ResManager.loadKDString("操作样例", "ScriptSampleListPlugin_34",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
        this.getModel().setValue("sampleformid5", "bos_devp_sample_opscript", 0);
        this.getModel().setValue("sampleimage5", GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 0);

        // 单元测试插件样例
        this.getModel().batchCreateNewEntryRow("entryentity6", 1);

        // Grids 6, 7, 9, 10 and 11 hold only rows with an empty form id and the default icon.
        this.getModel().setValue("samplename6", ResManager.loadKDString("单元测试样例", "ScriptSampleListPlugin_35",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
        this.getModel().setValue("sampleformid6", "", 0);
        this.getModel().setValue("sampleimage6", defaultImage, 0);

        // 工作流插件样例
        this.getModel().batchCreateNewEntryRow("entryentity7", 1);

        this.getModel().setValue("samplename7", ResManager.loadKDString("工作流样例", "ScriptSampleListPlugin_36",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
        this.getModel().setValue("sampleformid7", "", 0);
        this.getModel().setValue("sampleimage7", defaultImage, 0);

        // WebAPI插件样例
        this.getModel().batchCreateNewEntryRow("entryentity8", 3);

        // All three rows of entryentity8 have a form id and share the common icon, so each of them
        // opens the detail form.
        this.getModel().setValue(SAMPLENAME8, ResManager.loadKDString("AI服务使用样例",
            "ScriptSampleListPlugin_37", BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
        this.getModel().setValue(SAMPLEFORMID8, "bos_devp_sample_webapi_ai", 0);
        this.getModel().setValue(SAMPLEIMAGE8, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 0);

        this.getModel().setValue(SAMPLENAME8, ResManager.loadKDString("自定义服务使用样例",
            "ScriptSampleListPlugin_38", BOS_DEVPORTAL_PLUGIN, new Object[0]), 1);
        this.getModel().setValue(SAMPLEFORMID8, "bos_devp_webapi_custom", 1);
        this.getModel().setValue(SAMPLEIMAGE8, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 1);

        this.getModel().setValue(SAMPLENAME8, ResManager.loadKDString("操作服务使用样例",
            "ScriptSampleListPlugin_39", BOS_DEVPORTAL_PLUGIN, new Object[0]), 2);
        this.getModel().setValue(SAMPLEFORMID8, "bos_devp_sample_webapi_op", 2);
        this.getModel().setValue(SAMPLEIMAGE8, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 2);

        // 移动单据样例
        this.getModel().batchCreateNewEntryRow("entryentity9", 2);

        // entryentity9 gets two rows, indices 0 and 1; neither carries a form id.
        this.getModel().setValue("samplename9", ResManager.loadKDString("移动单据样例", "ScriptSampleListPlugin_40",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
        this.getModel().setValue("sampleformid9", "", 0);
        this.getModel().setValue("sampleimage9", defaultImage, 0);

        this.getModel().setValue("samplename9", ResManager.loadKDString("移动基础资料样例", "ScriptSampleListPlugin_41",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 1);
        this.getModel().setValue("sampleformid9", "", 1);
        this.getModel().setValue("sampleimage9", defaultImage, 1);

        // 单据转换样例
        this.getModel().batchCreateNewEntryRow("entryentity10", 1);

        this.getModel().setValue("samplename10", ResManager.loadKDString("单据转换样例", "ScriptSampleListPlugin_42",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
        this.getModel().setValue("sampleformid10", "", 0);
        this.getModel().setValue("sampleimage10", defaultImage, 0);

        // 单据反写样例
        this.getModel().batchCreateNewEntryRow("entryentity11", 1);

        this.getModel().setValue("samplename11", ResManager.loadKDString("单据反写样例", "ScriptSampleListPlugin_43",
            BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
        this.getModel().setValue("sampleformid11", "", 0);
        this.getModel().setValue("sampleimage11", defaultImage, 0);
        // Hides the panel keyed flexpanelap4 right after the entryentity11 row is filled. It is
        // the only visibility change this plugin makes.
        this.getView().setVisible(false, "flexpanelap4");

        // 常用代码样例
        this.getModel().batchCreateNewEntryRow("entryentity13", 11);

        // entryentity13 gets 11 rows, indices 0 to 10, and every one of them carries a form id and
        // the shared icon.
        this.getModel().setValue(SAMPLENAME13, ResManager.loadKDString("数据库操作样例",
            "ScriptSampleListPlugin_48", BOS_DEVPORTAL_PLUGIN, new Object[0]), 0);
        this.getModel().setValue(SAMPLEFORMID13, "bos_devp_sample_database", 0);
        this.getModel().setValue(SAMPLEIMAGE13, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 0);

        this.getModel().setValue(SAMPLENAME13, ResManager.loadKDString("用户信息样例",
            "ScriptSampleListPlugin_49", BOS_DEVPORTAL_PLUGIN, new Object[0]), 1);
        this.getModel().setValue(SAMPLEFORMID13, "bos_devp_sample_userinfo", 1);
        this.getModel().setValue(SAMPLEIMAGE13, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 1);

        this.getModel().setValue(SAMPLENAME13, ResManager.loadKDString("初始化样例",
            "ScriptSampleListPlugin_50", BOS_DEVPORTAL_PLUGIN, new Object[0]), 2);
        this.getModel().setValue(SAMPLEFORMID13, "bos_devp_sample_init", 2);
        this.getModel().setValue(SAMPLEIMAGE13, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 2);
        
        this.getModel().setValue(SAMPLENAME13, ResManager.loadKDString("注册样例",
            "ScriptSampleListPlugin_51", BOS_DEVPORTAL_PLUGIN, new Object[0]), 3);
        this.getModel().setValue(SAMPLEFORMID13, "bos_devp_sample_register", 3);
        this.getModel().setValue(SAMPLEIMAGE13, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 3);
        
        this.getModel().setValue(SAMPLENAME13, ResManager.loadKDString("验权样例",
            "ScriptSampleListPlugin_52", BOS_DEVPORTAL_PLUGIN, new Object[0]), 4);
        this.getModel().setValue(SAMPLEFORMID13, "bos_devp_sample_limit", 4);
        this.getModel().setValue(SAMPLEIMAGE13, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 4);

        this.getModel().setValue(SAMPLENAME13, ResManager.loadKDString("工具类脚本使用样例",
            "ScriptSampleListPlugin_53", BOS_DEVPORTAL_PLUGIN, new Object[0]), 5);
        this.getModel().setValue(SAMPLEFORMID13, "bos_devp_sample_util", 5);
        this.getModel().setValue(SAMPLEIMAGE13, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 5);

        this.getModel().setValue(SAMPLENAME13, ResManager.loadKDString("动态创建控件样例",
            "ScriptSampleListPlugin_54", BOS_DEVPORTAL_PLUGIN, new Object[0]), 6);
        this.getModel().setValue(SAMPLEFORMID13, "bos_devp_sample_control", 6);
        this.getModel().setValue(SAMPLEIMAGE13, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 6);

        this.getModel().setValue(SAMPLENAME13, ResManager.loadKDString("控件样式修改样例",
            "ScriptSampleListPlugin_55", BOS_DEVPORTAL_PLUGIN, new Object[0]), 7);
        this.getModel().setValue(SAMPLEFORMID13, "bos_devp_sample_dynsytle", 7);
        this.getModel().setValue(SAMPLEIMAGE13, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 7);

        this.getModel().setValue(SAMPLENAME13, ResManager.loadKDString("左树右表样例",
            "ScriptSampleListPlugin_56", BOS_DEVPORTAL_PLUGIN, new Object[0]), 8);
        this.getModel().setValue(SAMPLEFORMID13, "bos_devp_treeandtable", 8);
        this.getModel().setValue(SAMPLEIMAGE13, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 8);

        this.getModel().setValue(SAMPLENAME13, ResManager.loadKDString("直接执行sql样例",
            "ScriptSampleListPlugin_57", BOS_DEVPORTAL_PLUGIN, new Object[0]), 9);
        this.getModel().setValue(SAMPLEFORMID13, "bos_devp_kssql", 9);
        this.getModel().setValue(SAMPLEIMAGE13, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 9);

        this.getModel().setValue(SAMPLENAME13, ResManager.loadKDString("打开列表页面样例",
            "ScriptSampleListPlugin_58", BOS_DEVPORTAL_PLUGIN, new Object[0]), 10);
        // Index 10 is the last row and matches the count of 11 created for entryentity13 above.
        this.getModel().setValue(SAMPLEFORMID13, "bos_devp_openlistpage", 10);
        this.getModel().setValue(SAMPLEIMAGE13, GDZC_GONGZUOLIANGBIANGENGDAN_48_48, 10);

    }
}
