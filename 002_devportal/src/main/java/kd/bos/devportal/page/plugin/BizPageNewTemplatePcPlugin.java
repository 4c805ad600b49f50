/*
 * Drives a two-step wizard for creating a new page from a template. When the form is created or a
 * tree tab is selected, renderTplTree asks loadTemplate for a list of templates. That list comes
 * from metadata queries or fixed entries, with an optional "blankPage" entry. renderTplTree builds
 * a tree from it, caches the serialized root under "root" in the page cache, focuses the first
 * node and calls nodeClick to fill the description and cover image. nextStep stores the focused
 * node id under "treeNodeId" and swaps to the second step. finish validates the name and number,
 * then builds or copies the page through DevportalUtil and returns the result to the parent. The
 * cached root must exist before nodeClick, getModelTypeOfFocusNode or finish run.
 */
package kd.bos.devportal.page.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.config.EnvConfigurationUtil;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.pureplatform.PurePlatformBlackList;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Form plugin that listens to its own buttons, to clicks on both template trees and to switches of
 * the tab that holds them; all navigation between the two wizard steps happens by showing and
 * hiding controls on one form.
 */
public class BizPageNewTemplatePcPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener, TabSelectListener {

    private static final String BTN_LAST1 = "btnlast1";
    private static final String BTN_LAST2 = "btnlast2";
    private static final String BTN_NEXT = "btnnext";
    private static final String BTNOK = "btnok";
    private static final String TPLTREE = "tpltree";
    private static final String BIZTPLTREE = "biztpltree";
    private static final String TREETAB = "treetab";
    private static final String TPLTAB = "tpltab";
    private static final String BIZTPLTAB = "biztpltab";
    private static final String NUMBER = "number";
    private static final String PAGETYPE = "pagetype";
    private static final String MOBILE = "mobile";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BIZAPPID = "bizappid";
    private static final String KEY_FLOCALEID = ":FLOCALEID";
    private static final String ZH_CN = "zh_CN";
    private static final String KEY_FISTEMPLATE = ":FISTEMPLATE";
    private static final String MODELTYPE = "modeltype";
    private static final String KEY_SHOWBLANKPAGE = "showBlankPage";
    private static final String KEY_BOS_FLEXTPL = "bos_flextpl";
    /**
     * Maps a template number, or "<modelType>_blankPage" for blank pages, to a pair of default
     * text and resource key that nodeClick passes to ResManager.loadKDString; shared by all
     * instances and filled once in the static block.
     */
    private static Map<String, Tuple<String, String>> templateDesMap = new HashMap<>(20);
    /**
     * Maps "<template number>_large" or "<template number>_small" to an image path; templates
     * without an entry fall back to placeholder images in nodeClick and nextStep.
     */
    private static Map<String, String> templateImageMap = new HashMap<>(20);

    static {
        // Runs once when the class is loaded, so both maps are populated before any instance
        // handles an event.
        loadTemplateDescription();
        loadTemplateImage();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All four buttons route to click, which dispatches on the control key.
        addClickListeners(BTN_LAST1, BTN_LAST2, BTN_NEXT, BTNOK);
        TreeView tpltree = this.getView().getControl(TPLTREE);
        // Both trees share one node-click handler; nodeClick decides what to show from the page
        // type, not from which tree fired.
        tpltree.addTreeNodeClickListener(this);
        TreeView biztpltree = this.getView().getControl(BIZTPLTREE);
        biztpltree.addTreeNodeClickListener(this);
        Tab tab = this.getControl(TREETAB);
        // Switching tabs rebuilds the tree for the newly selected tab through tabSelected.
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the first tree as soon as the new form data exists; loadTemplate activates the
        // template tab if none is selected yet.
        renderTplTree();
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // Only the two template tabs trigger a rebuild; each rebuild overwrites the cached "root"
        // with the tree of the selected tab.
        if (TPLTAB.equals(e.getTabKey()) || BIZTPLTAB.equals(e.getTabKey())) {
            renderTplTree();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        // The node id is passed on unconverted; nodeClick compares it directly with the
        // "blankPage" sentinel.
        nodeClick(nodeId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if (NUMBER.equals(property)) {
            // 编码要自动加上isv前缀
            String number = (String) e.getChangeSet()[0].getNewValue();
            number = DevportalUtil.autoIsvNumber(number);
            // The rewritten number is set inside beginInit/endInit so the write counts as
            // initialization rather than a user edit and is not handled again as a new change.
            getModel().beginInit();
            getModel().setValue(NUMBER, number);
            getModel().endInit();
        }

    }

    @Override
    public void click(EventObject evt) {

        Control c = (Control) evt.getSource();
        // Lower-casing makes the switch match the lower-case key constants whatever case the
        // control key has.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case BTN_LAST1:
                lastStep1();
                break;
            case BTN_LAST2:
                lastStep2();
                break;
            case BTN_NEXT:
                nextStep();
                break;
            case BTNOK:
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭时删除缓存数据
        this.getPageCache().remove("root");
    }

    /**
     * Refreshes the right-hand info panel for a clicked or auto-focused node: the parent template
     * number, the description text and the large cover image.
     */
    private void nodeClick(Object nodeId) {
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String pageType = configInfo.get(PAGETYPE).toString();
        // Relies on renderTplTree having cached the root before any node can be clicked.
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get("root"),
                TreeNode.class);
        if (nodeId != null) {
            // Looks up the clicked node in the cached tree so its id can be written to the
            // parent-template field.
            TreeNode treeNode = root.getTreeNode(nodeId.toString(), 3);
            // The page type chosen by the caller selects which set of fields is used: "pc" uses
            // pcinfo/labelap/tempnumpc, "mobile" uses mobinfo/labelap1/tempnummob.
            if ("pc".equals(pageType)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"pcinfo"});
                // 空白页面，父模板不获取值
                if ("blankPage".equals(nodeId)) {
                    // A blank page has no parent template, so the field is cleared and hidden;
                    // finish later reads this same field as the template number.
                    getModel().setValue("tempnumpc", "");
                    this.getView().setVisible(Boolean.FALSE, new String[]{"labelap", "tempnumpc"});
                } else {
                    getModel().setValue("tempnumpc", treeNode.getId());
                    this.getView().setVisible(Boolean.TRUE, new String[]{"labelap", "tempnumpc"});
                }
            } else if (MOBILE.equals(pageType)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"mobinfo"});
                // 空白页面，父模板不获取值
                if ("blankPage".equals(nodeId)) {
                    getModel().setValue("tempnummob", "");
                    this.getView().setVisible(Boolean.FALSE, new String[]{"labelap1", "tempnummob"});
                } else {
                    getModel().setValue("tempnummob", treeNode.getId());
                    this.getView().setVisible(Boolean.TRUE, new String[]{"labelap1", "tempnummob"});
                }
            }
        }
        // 说明文案
        String templateKey = (String) nodeId;
        // 空白页面的说明按模型类型区分
        if (nodeId != null && "blankPage".equals(nodeId)) {
            // The blank-page description depends on the model type stored on the focused node; for
            // example, model type BillFormModel gives the key "BillFormModel_blankPage".
            String modelType = getModelTypeOfFocusNode();
            templateKey = modelType + "_" + nodeId;
        }
        // Missing keys yield no tuple, which leads to the generic fallback text below.
        Tuple<String, String> tuple = templateDesMap.get(templateKey);
        String templateDescription = null;
        if (tuple != null) {
            templateDescription = ResManager.loadKDString(tuple.item1, tuple.item2, BOS_DEVPORTAL_PLUGIN);
        }
        if (StringUtils.isNotBlank(templateDescription)) {
            // Mobile forms show the text in textareafield1 and every other page type in
            // textareafield.
            if (MOBILE.equals(pageType)) {
                this.getModel().setValue("textareafield1", templateDescription);
            } else {
                this.getModel().setValue("textareafield", templateDescription);
            }

        } else {
            if (MOBILE.equals(pageType)) {
                this.getModel().setValue("textareafield1",
                        ResManager.loadKDString("说明文案，模板内容说明", "BizPageNewTemplatePcPlugin_31", BOS_DEVPORTAL_PLUGIN));
            } else {
                this.getModel().setValue("textareafield",
                        ResManager.loadKDString("说明文案，模板内容说明", "BizPageNewTemplatePcPlugin_31", BOS_DEVPORTAL_PLUGIN));
            }

        }
        // 模板图片设置
        String imageKey = nodeId + "_large";
        // For example, node "bos_billtpl" gives the key "bos_billtpl_large" and its mapped path; a
        // null node id gives "null_large", which is never in the map, so the placeholder is used.
        String imageUrl = templateImageMap.get(imageKey);
        IImage imageap3 = (IImage) this.getControl("imageap3");// 封面图片
        if (StringUtils.isNotBlank(imageUrl)) {
            imageap3.setUrl(imageUrl);
        } else {
            // Fallback cover for templates without a large image.
            imageap3.setUrl("/images/pc/emotion/no_template_500_280.png");

        }

    }

    // 模块页面点击上一步
    private void lastStep1() {
        // Back on the first step simply closes the wizard without returning data.
        this.getView().close();
    }

    // 创建页面点击上一步
    private void lastStep2() {

        // Reverses the visibility changes of nextStep so the template-selection step is shown
        // again; cached "treeNodeId" is left as it was and is overwritten on the next nextStep.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnok"});
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_LAST2});
        this.getView().setVisible(Boolean.FALSE, new String[]{"info"});
        this.getView().setVisible(Boolean.TRUE, new String[]{BTN_LAST1});
        this.getView().setVisible(Boolean.TRUE, new String[]{BTN_NEXT});
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap10"});

    }

    // 模块页面点击下一步
    private void nextStep() {
        // Moves from template selection to the naming step, but only when a node in the active
        // tree has focus; otherwise nothing changes.
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String pageType = configInfo.get(PAGETYPE).toString();
        Tab treeTab = this.getControl(TREETAB);
        //获取当前选中Tab的key值
        String currentTabKey = treeTab.getCurrentTab();
        TreeView tree = null;

        // Any tab other than the template tab is treated as the business-template tab.
        if (TPLTAB.equals(currentTabKey)) {
            tree = this.getView().getControl(TPLTREE);
        } else {
            tree = this.getView().getControl(BIZTPLTREE);
        }
        // The focus node comes from the client-side tree state, which renderTplTree set by
        // focusing the first node.
        Map<String, Object> focusNodeNodeInfo = tree.getTreeState().getFocusNode();
        if (focusNodeNodeInfo != null && !focusNodeNodeInfo.isEmpty()) {
            String id = (String) focusNodeNodeInfo.get("id");
            // finish reads this id to decide whether to create a blank page without a parent
            // template.
            this.getPageCache().put("treeNodeId", id);
            String name = focusNodeNodeInfo.get("text").toString();
            this.getModel().setValue("title1", name);
            // 模板截图设置
            String imageKey = id + "_small";
            String imageUrl = templateImageMap.get(imageKey);
            IImage imageap23 = (IImage) this.getControl("imageap23");// 封面图片
            if (StringUtils.isNotBlank(imageUrl)) {
                imageap23.setUrl(imageUrl);
            } else {
                imageap23.setUrl("/images/pc/emotion/no_template_320_180.png");

            }

            // Hides the first-step controls and shows the second-step controls; lastStep2 performs
            // the exact reverse for these six controls.
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_LAST1});
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_NEXT});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap10"});
            this.getView().setVisible(Boolean.TRUE, new String[]{BTN_LAST2});
            this.getView().setVisible(Boolean.TRUE, new String[]{"info"});
            this.getView().setVisible(Boolean.TRUE, new String[]{BTNOK});
            if (MOBILE.equals(pageType)) {
                // For mobile pages based on a real template, the user is offered the choice
                // between the two creation modes that finish handles through radiogroupfield.
                if (id == null || !"blankPage".equals(id)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"copyradio", "inheriaradio"});
                }

            }
        }


    }

    /**
     * Rebuilds the template tree for the active tab from the model type and page type passed in
     * the form's custom parameters.
     */
    private void renderTplTree() {
        // The "no data" hint starts hidden and is shown again only when the template list is
        // empty.
        this.getView().setVisible(Boolean.FALSE, new String[]{"nodata"});
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String modelType = configInfo.get(MODELTYPE).toString();
        String pageType = configInfo.get(PAGETYPE).toString();
        if (MOBILE.equals(pageType)) {
            // Preselects mode "2", which in finish leads mobile pages to copyMobleForm unless the
            // user picks "1".
            this.getModel().setValue("radiogroupfield", "2");
        }
        // An invisible root carries all templates as direct children; its id is the requested
        // model type.
        TreeNode root = new TreeNode("", modelType, ResManager.loadKDString("隐藏的根节点", "BizPageNewTemplatePcPlugin_0", BOS_DEVPORTAL_PLUGIN));
        root.setIsOpened(true);
        // Besides loading the list, loadTemplate may switch the tab to the template tab when none
        // is active.
        JSONArray templateArray = loadTemplate(modelType);

        // With at least one template the panel and the next button are enabled, and the first
        // child used below is guaranteed to exist.
        if (templateArray.size() > 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap14"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"btnnext"});
            for (int i = 0; i < templateArray.size(); i++) {
                JSONObject template = templateArray.getJSONObject(i);
                TreeNode node = new TreeNode(root.getId(), template.getString(NUMBER), template.getString("name"));
                // 用longNumber字段存一下模板的modelType
                node.setLongNumber(template.getString(MODELTYPE));
                // For report models, bos_rpttpl is placed first so it becomes the default focused
                // template.
                if (modelType.equals("ReportFormModel") && "bos_rpttpl".equals(template.getString(NUMBER))) {
                    root.addChild(0, node);
                } else {
                    root.addChild(node);
                }

            }
            Tab treeTab = this.getControl(TREETAB);
            //获取当前选中Tab的key值
            String currentTabKey = treeTab.getCurrentTab();
            TreeView tree = null;
            // The tree control is chosen the same way as in nextStep, so the tree shown matches
            // the active tab.
            if (TPLTAB.equals(currentTabKey)) {
                tree = this.getView().getControl(TPLTREE);
            } else {
                tree = this.getView().getControl(BIZTPLTREE);
            }

            // The node is added to the client tree before focusing so the focus target already
            // exists.
            tree.addNode(root);
            TreeNode firstnode = root.getChildren().get(0);
            tree.focusNode(firstnode);

            // The root is cached before nodeClick because nodeClick and getModelTypeOfFocusNode
            // deserialize it from the page cache.
            this.getPageCache().put("root", SerializationUtils.toJsonString(root));
            // Simulates a click on the first template so the info panel is filled without user
            // action.
            nodeClick(firstnode.getId());
        } else {
            // Empty list: show the hint, hide both info panels and block the next step.
            this.getView().setVisible(Boolean.TRUE, new String[]{"nodata"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"pcinfo"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"mobinfo"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"btnnext"});
        }


    }

    // 加载模板
    private JSONArray loadTemplate(String modelType) {
        // Returns the templates offered for the model type and the active tab as JSON objects with
        // number, name and modeltype.
        Tab treeTab = this.getControl(TREETAB);
        //获取当前选中Tab的key值
        String currentTab = treeTab.getCurrentTab();
        // A form opened for the first time has no active tab, so the template tab is activated and
        // used.
        if (currentTab == null) {
            treeTab.activeTab(TPLTAB);
            currentTab = TPLTAB;
        }
        // The query handlers below add rows to this array directly; their own return value is null
        // and is ignored.
        JSONArray templateArray = new JSONArray();
        // Widget (card) forms offer one fixed card template on the template tab and no blank page,
        // since the blank-page step at the end requires a non-widget or matching tab.
        if ("WidgetFormModel".equals(modelType)) {
            // 卡片模板
            if (TPLTAB.equals(currentTab)) {
                JSONObject template = new JSONObject();
                template.put(NUMBER, "bos_card_template_new");
                template.put("name", ResManager.loadKDString("卡片模板", "BizPageNewTemplatePcPlugin_1", BOS_DEVPORTAL_PLUGIN));
                template.put(MODELTYPE, modelType);
                templateArray.add(template);
                // 业务模板：同云下各应用中继承路径匹配的模板
            } else if (BIZTPLTAB.equals(currentTab)) {
                // Business templates come from every app in the same cloud as the current app.
                Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
                String bizAppId = configInfo.get(BIZAPPID).toString();
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                // Builds a quoted, comma-separated id list; for example, cloud apps A, B and the
                // current app C give "'A','B','C'".
                StringBuilder rt = new StringBuilder();
                String bizCloudId = appMetadata.getBizCloudID();
                JSONArray bizAppObjects = DevportalUtil.getAppsInCloud(bizCloudId);
                if (bizAppObjects.size() > 0) {
                    for (int i = 0; i < bizAppObjects.size(); i++) {
                        JSONObject appInfo = (JSONObject) bizAppObjects.get(i);
                        String appId = (String) appInfo.get("id");
                        // The current app is skipped in the loop and appended once at the end,
                        // which also keeps the list non-empty and free of a trailing comma.
                        if (!bizAppId.equals(appId)) {
                            rt.append('\'');
                            rt.append(appId);
                            rt.append("',");
                        }
                    }
                }
                rt.append('\'');
                rt.append(bizAppId);
                rt.append('\'');

                // Bound in order to the four placeholders: inherit-path pattern, locale, template
                // flag and excluded type; the type codes 12 and 1 are java.sql.Types VARCHAR and
                // CHAR.
                SqlParameter[] params = new SqlParameter[4];
                params[0] = new SqlParameter(":FINHERITPATH", 12, "%/910EZ6ZX680%");
                // The locale string, for example zh_CN, selects the name row in the localized
                // table.
                params[1] = new SqlParameter(KEY_FLOCALEID, 12, Lang.get().getLocale().toString());
                params[2] = new SqlParameter(KEY_FISTEMPLATE, 1, "1");
                params[3] = new SqlParameter(":ftype", 1, "2");

                String selectSql = String.format("select a.fnumber,b.fname, c.fisinherit from t_meta_entitydesign a, "
                        + "t_meta_entitydesign_l b,t_meta_formdesign c where a.fbizappid in (%s) "
                        + "and a.finheritpath like ? and b.flocaleid=? and a.fistemplate=? and a.ftype!=? and a.fnumber=b.fnumber and a.fnumber = c.fnumber order by a.fnumber asc", rt);

                DB.query(DBRoute.meta, selectSql, params, new ResultSetHandler<JSONArray>() {
                    @Override
                    public JSONArray handle(ResultSet rs) throws KDException {
                        try {
                            while (rs.next()) {
                                // Only rows whose form design is marked as inheritable become
                                // templates.
                                boolean isInherit = rs.getBoolean("fisInherit");
                                if (!isInherit) {
                                    continue;
                                }
                                JSONObject template = new JSONObject();
                                template.put(NUMBER, rs.getString(1));
                                template.put("name", rs.getString(2));
                                // Widget rows take the requested model type rather than a column
                                // from the database.
                                template.put(MODELTYPE, modelType);
                                templateArray.add(template);
                            }
                        } catch (SQLException e) {
                            // SQL failures are rethrown as a platform KDException with the SQL
                            // error code and the driver message.
                            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("error:%s", e.getMessage())});
                        }

                        return null;
                    }
                });

            }
        } else {
            // Other model types on the template tab read templates owned by one fixed app and the
            // apps whose masterId points to it.
            if (TPLTAB.equals(currentTab)) {
                SqlParameter[] params = new SqlParameter[3];
                QFilter filter = new QFilter("masterId", "=", "0a1f79d7000024ac");
                // 查询以该应用为主应用的应用
                Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                        "id", new QFilter[]{filter});
                StringBuilder ids = new StringBuilder();
                // The cache keys are app ids; each is quoted and followed by a comma.
                for (Object id : appMap.keySet()) {
                    ids.append('\'');
                    ids.append((String) id);
                    ids.append("',");
                }
                // The fixed app id closes the list, so the IN clause is never empty.
                ids.append("'0a1f79d7000024ac'");
                params[0] = new SqlParameter(KEY_FISTEMPLATE, 1, "1");
                // The model type is wrapped in % for LIKE, so "BillFormModel" would also match
                // "LogBillFormModel".
                params[1] = new SqlParameter(":FMODELTYPE", 12, "%" + modelType + "%");
                params[2] = new SqlParameter(KEY_FLOCALEID, 12, Lang.get().getLocale().toString());

                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("select a.fnumber,");
                sqlBuilder.append("b.fname,");
                sqlBuilder.append("a.fmodeltype from t_meta_entitydesign a,");
                sqlBuilder.append("t_meta_entitydesign_l b");
                sqlBuilder.append(" where a.ftype != '2'");
                sqlBuilder.append(" and a.fbizappid in");
                sqlBuilder.append('(');
                sqlBuilder.append(ids);
                sqlBuilder.append(')');

                sqlBuilder.append(" and a.fistemplate=?");
                sqlBuilder.append(" and a.fmodeltype like ?");
                // For bill forms, log-bill templates matched by the LIKE pattern are excluded.
                if ("BillFormModel".equals(modelType)) {
                    sqlBuilder.append("and a.fmodeltype != 'LogBillFormModel'");
                }
                sqlBuilder.append(" and b.flocaleid=?");
                sqlBuilder.append(" and a.fnumber=b.fnumber");
                sqlBuilder.append(" order by a.fnumber asc");

                DB.query(DBRoute.meta, sqlBuilder.toString(), params, new ResultSetHandler<JSONArray>() {
                    @Override
                    public JSONArray handle(ResultSet rs) throws KDException {
                        try {
                            while (rs.next()) {
                                String number = rs.getString(1);
                                // Rows with a blank number skip the exclusion check and are kept.
                                if(StringUtils.isNotBlank(number)){
                                    // bos_flextpl is never offered, and in a pure-platform
                                    // environment blacklisted mobile templates are dropped as
                                    // well.
                                    if (KEY_BOS_FLEXTPL.equals(number) || isExclusion(number)) {
                                        continue;
                                    }
                                }
                                JSONObject template = new JSONObject();
                                template.put(NUMBER, number);
                                template.put("name", rs.getString(2));
                                // Here each row keeps its own model type, which can differ from
                                // the requested one because of the LIKE match.
                                template.put(MODELTYPE, rs.getString(3));
                                templateArray.add(template);
                            }
                        } catch (SQLException e) {
                            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                        }
                        return null;
                    }
                });
                //BIZTPLTAB
            } else if (BIZTPLTAB.equals(currentTab)) {
                // Business templates for other model types use the same cloud-wide app list as the
                // widget branch.
                Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
                String bizAppId = configInfo.get(BIZAPPID).toString();
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                StringBuilder rt = new StringBuilder();
                String bizCloudId = appMetadata.getBizCloudID();
                JSONArray bizAppObjects = DevportalUtil.getAppsInCloud(bizCloudId);
                if (bizAppObjects.size() > 0) {
                    for (int i = 0; i < bizAppObjects.size(); i++) {
                        JSONObject appInfo = (JSONObject) bizAppObjects.get(i);
                        String appId = (String) appInfo.get("id");
                        if (!bizAppId.equals(appId)) {
                            rt.append('\'');
                            rt.append(appId);
                            rt.append("',");
                        }
                    }
                }
                rt.append('\'');
                rt.append(bizAppId);
                rt.append('\'');


                // Placeholder order differs from the widget branch: template flag, model-type
                // pattern, locale, then excluded type.
                SqlParameter[] params = new SqlParameter[4];
                params[0] = new SqlParameter(KEY_FISTEMPLATE, 1, "1");
                // 模型类型模糊匹配
                params[1] = new SqlParameter(":FMODELTYPE", 12, "%" + modelType + "%");
                params[2] = new SqlParameter(KEY_FLOCALEID, 12, Lang.get().getLocale().toString());
                params[3] = new SqlParameter(":ftype", 1, "2");

                // Unlike the template-tab query, this joins the form design table to read the
                // inherit flag and applies the type filter to that table.
                String selectSql = String.format("select a.fnumber,b.fname,a.fmodeltype,c.fisinherit from t_meta_entitydesign a,"
                                + "t_meta_entitydesign_l b, t_meta_formdesign c where a.fbizappid in (%s) and a.fistemplate=? and a.fmodeltype "
                                + "like ? and b.flocaleid=? and c.ftype!=? and a.fnumber=b.fnumber and a.fnumber = c.fnumber order by a.fnumber asc",
                        rt);

                DB.query(DBRoute.meta, selectSql, params, new ResultSetHandler<JSONArray>() {
                    @Override
                    public JSONArray handle(ResultSet rs) throws KDException {
                        try {
                            while (rs.next()) {
                                // As in the widget branch, only inheritable designs are returned.
                                boolean isInherit = rs.getBoolean("fisInherit");
                                if (!isInherit) {
                                    continue;
                                }
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put(NUMBER, rs.getString(1));
                                jsonObject.put("name", rs.getString(2));
                                jsonObject.put(MODELTYPE, rs.getString(3));
                                templateArray.add(jsonObject);
                            }
                        } catch (SQLException e) {
                            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                        }
                        return null;
                    }
                });

            }
        }
        // 仅在模板页签下添加空白页节点，报表和日志单据除外
        if (TPLTAB.equals(currentTab) && !"ReportFormModel".equals(modelType) && !"LogBillFormModel".equals(modelType)) {
            Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
            // The caller can suppress the blank page with showBlankPage; when the parameter is
            // absent it defaults to true.
            boolean showBlankPage = configInfo.get(KEY_SHOWBLANKPAGE) == null ? true : (Boolean) configInfo.get(KEY_SHOWBLANKPAGE);
            if (showBlankPage) {
                // 添加一个空白页节点
                JSONObject template = new JSONObject();
                // "blankPage" is the sentinel id that nodeClick, nextStep and finish check to skip
                // the parent template.
                template.put(NUMBER, "blankPage");
                template.put("name", ResManager.loadKDString("空白页面", "BizPageNewTemplatePcPlugin_38", BOS_DEVPORTAL_PLUGIN));
                template.put(MODELTYPE, modelType);
                // Appended last, so the blank page is the default focus only when no other
                // template was found.
                templateArray.add(template);
            }
        }

        return templateArray;
    }

    /**
     * Validates the naming step and creates the page, returning the result to the parent form and
     * closing the wizard on success.
     */
    private void finish() {
        // Creation is refused while the environment is deploying.
        if (EnvTypeHelper.isDeploying()) {
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。",
                    "MainPlugin_8", BOS_DEVPORTAL_PLUGIN);
            this.getView().showErrorNotification(msg);
            return;
        }
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String bizAppId = configInfo.get(BIZAPPID).toString();
        String bizUnitId = configInfo.get("bizunitid").toString();
        // Uses the model type stored on the focused node, which for a business template can be
        // more specific than the requested one.
        String modelType = getModelTypeOfFocusNode();
        String pageType = configInfo.get(PAGETYPE).toString();
        ILocaleString name = (ILocaleString) this.getModel().getValue("name");
        String number = (String) this.getModel().getValue(NUMBER);
        // Both blank gives one combined message; otherwise each missing value gets its own message
        // below.
        if (StringUtils.isBlank(name) && StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码、名称不能为空。", "BizPageNewTemplatePcPlugin_32", BOS_DEVPORTAL_PLUGIN));
            return;
        }

        if (StringUtils.isBlank(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "BizPageNewTemplatePcPlugin_33", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        if (StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "BizPageNewTemplatePcPlugin_34", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // Numbers ending in "_mob" are rejected before any creation call.
        if (number.endsWith("_mob")) {
            this.getView().showTipNotification(ResManager.loadKDString("表单标识不能用'_mob'做为后缀。", "BizPageNewTemplatePcPlugin_37", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // Reads the parent template number that nodeClick wrote for the current page type.
        String compentTitle = "pc".equals(pageType) ? "tempnumpc" : "tempnummob";
        String templateNumber = (String) this.getModel().getValue(compentTitle);
        // Creation parameters handed to DevportalUtil.buildNewPage; parentId and devType are added
        // below for template-based pages.
        Map<String, Object> map = new HashMap<>();
        map.put("modelType", modelType);
        map.put("id", number);// 表单标识
        map.put("name", name);
        map.put("bizappid", bizAppId);
        map.put("bizunitid", bizUnitId);
        map.put("enableGlobalExtLimits", true);
        String treeNodeId = this.getPageCache().get("treeNodeId");
        // 空白页面直接新建，不依赖模板表单
        if (StringUtils.isNotBlank(treeNodeId) && "blankPage".equals(treeNodeId)) {
            Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
            // 如果校验有误，直接弹框不关闭校验
            if (StringUtils.isNotBlank(message) && StringUtils.isBlank(message.get("isvcheckresult"))) {
                this.getView().returnDataToParent(message);
                this.getView().close();
            }
            return;
        }
        // Resolves the template number to its form metadata record, whose id becomes the parent.
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", templateNumber)};
        DynamicObject templateFormObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
                "id, number, type", filters);
        // A template number with no form record stops creation with a tip.
        if (templateFormObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("模板表单不存在，请联系管理员查看。", "BizPageNewTemplatePcPlugin_2", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        String templateFormId = templateFormObject.getString("id");
        map.put("parentId", templateFormId);

        // A template form of type "2" passes devType "2" on to the build call.
        if ("2".equals(templateFormObject.get("type").toString())) {
            map.put("devType", "2");
        }

        String createModeRadio = (String) this.getModel().getValue("radiogroupfield");
        // 移动版本的表单单独处理
        if (MOBILE.equals(pageType)) {
            // Mode "1" builds a new mobile page from the parent template, like the pc path.
            if ("1".equals(createModeRadio)) {
                Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
                // 如果校验有误，直接弹框不关闭校验
                if (StringUtils.isBlank(message.get("isvcheckresult"))) {
                    this.getView().returnDataToParent(message);
                    this.getView().close();
                }
                return;
            }
            // Mode "2" copies the template form under the new number, using a LocaleString built
            // from the entered name.
            if ("2".equals(createModeRadio)) {
                LocaleString formName = new LocaleString(name.getLocaleValue());
                Map<String, Object> message = DevportalUtil.copyMobleForm(templateFormId, bizAppId, bizUnitId, number, formName);
                if (StringUtils.isNotBlank(message)) {
                    // A non-blank checkresult is shown and the wizard stays open.
                    if (StringUtils.isNotBlank(message.get("checkresult"))) {
                        String checkResult = (String) message.get("checkresult");
                        this.getView().showTipNotification(checkResult);
                        return;
                    }
                    this.getView().returnDataToParent(message);
                    this.getView().close();
                }
                return;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要创建的方式。", "BizPageNewTemplatePcPlugin_3", BOS_DEVPORTAL_PLUGIN));
                return;
            }

        } else {
            // Pages that are not mobile always go through buildNewPage with the parent template.
            Map<String, Object> message = DevportalUtil.buildNewPage(map, bizAppId, bizUnitId, this.getView(), false);
            if (StringUtils.isBlank(message.get("isvcheckresult"))) {
                this.getView().returnDataToParent(message);
                this.getView().close();
            }
        }
    }

    /**
     * 获取当前focus的节点的modelType
     *
     * @return 焦点节点的modelType
     */
    private String getModelTypeOfFocusNode() {
        // Finds the focused node in the cached tree of the active tab and returns the model type
        // stored in its longNumber; it needs the cached root and a focused node.
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get("root"),
                TreeNode.class);

        Tab treeTab = this.getControl(TREETAB);
        //获取当前选中Tab的key值
        String currentTabKey = treeTab.getCurrentTab();
        TreeView tree = null;
        if (TPLTAB.equals(currentTabKey)) {
            tree = this.getView().getControl(TPLTREE);
        } else {
            tree = this.getView().getControl(BIZTPLTREE);
        }
        // The focus id comes from the client tree state, so it reflects the latest click or the
        // focus set in renderTplTree.
        String focusNodeNodeId = tree.getTreeState().getFocusNodeId();
        TreeNode node = root.getTreeNode(focusNodeNodeId, 3);
        return node.getLongNumber();

    }

    /**
     * 加载模板id说明，
     */
    private static void loadTemplateDescription() {
        //空白页信息
        templateDesMap.put("DynamicFormModel_blankPage", new Tuple<String, String>("空白的动态表单页面，无预置内容，功能大多使用插件实现，适用于完全自定义的页面开发。", "BizPageNewTemplatePcPlugin_4"));
        // Template keys map to a default description and its resource key; the
        // "<modelType>_blankPage" keys serve the blank-page node.
        templateDesMap.put("bos_dialogtpl", new Tuple<String, String>("内容弹窗以弹出窗的形式跟用户进行页面交互，适用于有聚合信息需要更加直观的查看或录入的情况。弹窗可以包含各种UI元素，例如字段、表格、图像和图表。\n"
                + "本模板宽度780、高度430，带【确定】、【取消】按钮。", "BizPageNewTemplatePcPlugin_5"));
        templateDesMap.put("bos_dialogtpl_middle", new Tuple<String, String>("内容弹窗以弹出窗的形式跟用户进行页面交互，适用于有聚合信息需要更加直观的查看或录入的情况。弹窗可以包含各种UI元素，例如字段、表格、图像和图表。\n"
                + "本模板宽度460、高度430，带【确定】、【取消】按钮。", "BizPageNewTemplatePcPlugin_6"));
        templateDesMap.put("bos_portal_apphome_grid", new Tuple<String, String>("应用首页页面，预置标准菜单与首页布局，预置栅格布局，可快速自定义卡片式首页，页面布局能自适应不同的屏幕尺寸。\n"
                + "备注：创建应用时会自动生成一个应用首页页面。", "BizPageNewTemplatePcPlugin_7"));
        templateDesMap.put("bos_portal_gridcontainer", new Tuple<String, String>("预置栅格容器的动态表单页面，可快速自定义卡片式页面，页面布局能自适应不同的屏幕尺寸，常用于卡片式的页面设计。", "BizPageNewTemplatePcPlugin_8"));
        templateDesMap.put("bos_wizardtpl", new Tuple<String, String>("预置步骤条的动态表单页面。当用户需要分步处理大量复杂的录入进程时，需要呈现明确的步骤关系，就需要使用向导式录入。", "BizPageNewTemplatePcPlugin_9"));

        // Bill templates: blank page, bill template with organization and plain bill template.
        templateDesMap.put("BillFormModel_blankPage", new Tuple<String, String>("空白页面无预置字段，自带表单、列表、移动表单、移动列表框架逻辑。适用于字段、操作完全自定义的单据页面开发。", "BizPageNewTemplatePcPlugin_10"));
        templateDesMap.put("bos_billorgtpl", new Tuple<String, String>("继承自单据模板，已预置组织字段，同时将其设置为主业务组织，支持按组织隔离数据。\n"
                + "典型页面：采购订单、财务应收单。", "BizPageNewTemplatePcPlugin_11"));
        templateDesMap.put("bos_billtpl", new Tuple<String, String>("预置单据常用操作、常用字段、标准单据布局、标准列表。", "BizPageNewTemplatePcPlugin_12"));

        // Base-data templates differ by grouping, tree structure and organization control, as
        // their texts describe.
        templateDesMap.put("BaseFormModel_blankPage", new Tuple<String, String>("基础资料空白页面无预置字段，数据能作为企业的基础资料被其他表单引用。", "BizPageNewTemplatePcPlugin_13"));
        templateDesMap.put("bos_basegrouporgtpl", new Tuple<String, String>("继承自基础资料模板，增加分组字段，组别之间存在上下级关系，预置左树右表型列表，支持按组织进行基础资料管控，分组需要绑定关联的基础资料。\n"
                + "典型页面：物料、客户、供应商。", "BizPageNewTemplatePcPlugin_14"));
        templateDesMap.put("bos_basegrouptpl", new Tuple<String, String>("继承自基础资料模板，增加分组字段，组别之间存在上下级关系，预置左树右表型列表，无需按组织隔离，分组需要绑定关联的基础资料。\n"
                + "典型页面：汇率、计量单位。", "BizPageNewTemplatePcPlugin_15"));
        templateDesMap.put("bos_baseorgtpl", new Tuple<String, String>("继承自基础资料模板，预置多个组织字段，支持按组织进行基础资料管控。\n" + "典型页面：凭证类型、业务组。", "BizPageNewTemplatePcPlugin_16"));
        templateDesMap.put("bos_basetpl", new Tuple<String, String>("最基础的基础资料模板，数据间无任何关系，无需按组织隔离，不需要做分组管理。\n"
                + "典型页面：币别、国家地区、税率、结算方式。", "BizPageNewTemplatePcPlugin_17"));
        templateDesMap.put("bos_basetreeorgtpl", new Tuple<String, String>("继承自基础资料模板，数据间存在上下级关系，预置左树右表型列表，支持按组织进行基础资料管控。\n" + "典型页面：费用项目、资金用途。", "BizPageNewTemplatePcPlugin_18"));
        templateDesMap.put("bos_basetreetpl", new Tuple<String, String>("继承自基础资料模板，数据间存在上下级关系，预置左树右表型列表，无需按组织隔离。\n"
                + "典型页面：行政组织、业务单元。", "BizPageNewTemplatePcPlugin_19"));

        // Report templates; the blank-page text for reports is unused by the tree because
        // loadTemplate adds no blank page for report models.
        templateDesMap.put("ReportFormModel_blankPage", new Tuple<String, String>("该模板是平台最基础的报表模板，预置平铺型过滤控件，在打开/预览页面的时需点击“查询”按钮才会加载数据，适用用户查询范围较多变，需要用户手动设置查询维度的报表。\n"
                + "典型页面：科目余额表、核算维度余额表、辅助总账、物料收发明细表、即时库存查询。", "BizPageNewTemplatePcPlugin_20"));
        templateDesMap.put("bos_commfilterrpttpl", new Tuple<String, String>("继承于报表模板，预置通用过滤控件（支持常用条件和方案查询），在打开/预览页面的时会自动加载数据，适用于用户查询范围较固定，不需要用户频繁修改查询维度的报表。\n"
                + "典型页面：借还款查询、发票查询、核算维度与科目组合表。", "BizPageNewTemplatePcPlugin_21"));
        templateDesMap.put("bos_grouprpttpl", new Tuple<String, String>("继承于报表模板，预置左树右表型列表视图，适用于有层级关系的报表。\n" + "典型页面：辅助总账。", "BizPageNewTemplatePcPlugin_22"));

        templateDesMap.put("bos_rptqingtpl", new Tuple<String, String>("继承于报表模板，预置轻分析控件，适用于图形化的数据分析报表。\n" + "典型页面：多维数据分析表。", "BizPageNewTemplatePcPlugin_23"));
        templateDesMap.put("bos_rpttpl", new Tuple<String, String>("该模板是平台最基础的报表模板，预置平铺型过滤控件，在打开/预览页面的时需点击“查询”按钮才会加载数据，适用用户查询范围较多变，需要用户手动设置查询维度的报表。\n"
                + "典型页面：科目余额表、物料收发明细表、即时库存查询。", "BizPageNewTemplatePcPlugin_24"));

        // Mobile form templates and the user-guide blank page.
        templateDesMap.put("MobileFormModel_blankPage", new Tuple<String, String>("移动版的动态表单，无实体表，功能大多使用插件实现，空白页面无预置布局。", "BizPageNewTemplatePcPlugin_25"));
        templateDesMap.put("bos_mobiletpl", new Tuple<String, String>("移动版的动态表单，无实体表，功能大多使用插件实现。\n"
                + "预置常用字段：单据类型、信息选择、修改日期等。\n" + "预置常用操作：提交。", "BizPageNewTemplatePcPlugin_26"));
        templateDesMap.put("bos_personalinfotpl", new Tuple<String, String>("移动版的动态表单，无实体表，功能大多使用插件实现。\n" + "预置常用字段：姓名、籍贯、生日、证件号码、联系方式、联系地址、部门、职位等。\n" + "预置常用操作：提交。", "BizPageNewTemplatePcPlugin_27"));

        templateDesMap.put("bos_reimbursetpl", new Tuple<String, String>("移动版的动态表单，无实体表，功能大多使用插件实现。\n"
                + "预置常用字段：费用项目、差旅费类型、金额、发票类型、税率、税额、费用承担部门等。\n" + "预置常用操作：提交。", "BizPageNewTemplatePcPlugin_28"));

        templateDesMap.put("MobUserGuideFormModel_blankPage", new Tuple<String, String>("移动版的一种特殊的动态表单，设置用户首次进入某个移动单据时，引导其学习使用。", "BizPageNewTemplatePcPlugin_29"));

        // Log-bill templates; the blank-page entry is unused by the tree because loadTemplate adds
        // no blank page for log-bill models.
        templateDesMap.put("bos_logbilltpl", new Tuple<String, String>("日志表单模板内置常用的日志字段，包括操作人，操作名称，操作描述和操作时间；并自带表单、列表框架逻辑。适用于常用日志的快速开发，以及个性化日志表单/列表的自定义字段添加。", "BizPageNewTemplatePcPlugin_35"));
        templateDesMap.put("LogBillFormModel_blankPage", new Tuple<String, String>("空白日志表单无预置字段，自带表单、列表框架逻辑。适用于字段、操作完全自定义的日志页面开发。", "BizPageNewTemplatePcPlugin_36"));

    }

    /**
     * 模板图片，大小两种尺寸
     */
    private static void loadTemplateImage() {
        // Only the two bill templates have images; every other template shows placeholders.
        templateImageMap.put("bos_billtpl_large", "/images/pc/other/bos_jcl_480_26.png");
        templateImageMap.put("bos_billtpl_small", "/images/pc/other/bos_jcs_350_194.png");
        templateImageMap.put("bos_billorgtpl_large", "/images/pc/other/bos_zzl_480_266.png");
        templateImageMap.put("bos_billorgtpl_small", "/images/pc/other/bos_zzs_350_194.png");
    }

    /**
     * 纯平台环境下，移动模板黑名单中的模板不显示。
     *
     * @param name 模板编码
     * @return 是否排除
     */
    private boolean isExclusion(String name) {
        // Exclusion applies only in a pure-platform environment; elsewhere every template passes.
        if (EnvConfigurationUtil.isPurePlatform()) {
            if (PurePlatformBlackList.getMobileTplBlackList().contains(name)) {
                return true;
            }
        }
        return false;
    }

}
