/*
 * Builds and validates the layout metadata edited by a sub-designer for a bill's list view, in
 * either a desktop or a mobile variant. loadData decides the variant from the property name and
 * passes the incoming metadata and list context to createFormMetadata or createMobFormMetadata.
 * Those deserialize the existing layout or build a blank one, add any standard controls that are
 * missing, and return the map the designer control renders. The page cache links the steps:
 * loadData stores the isPC flag and the JSON list context, which getContext,
 * beforeShowPropertyEdit and closedCallBack read later. When the user confirms, getReturnData
 * checks the filter views for repeated fields and sends back the serialized layout.
 */
package kd.bos.newdevportal.form.designer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.ISubDesginer;
import kd.bos.designer.dao.DynamicFormTemplate;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeFilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.form.mcontrol.MobAdvFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobFilterSortAp;
import kd.bos.metadata.form.mcontrol.MobSortPanelAp;
import kd.bos.metadata.form.mcontrol.MobileSearchAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListFormAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.list.MobileListFormAp;
import kd.bos.servicehelper.DBServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class BillListCDWDesignerPlugin extends AbstractFormDesignerPlugin implements ISubDesginer {
    /**
     * Page-cache key for the JSON list context. loadData writes it, getContext reads it, and
     * closedCallBack rewrites it after operations change.
     */
    private final static String PARAM_LISTCONTEXT = "listContext";
    /**
     * Used as the form key of every blank layout, for both the desktop and the mobile variant.
     */
    private final static String CARDVIEWDESIGNER = "subformdesigner";
    private final static String ENTITY_TREE = "entitytree";
    private final static String FORM_META = "formmeta";
    private final static String COLUMN = "column";
    private final static String STRETCH = "stretch";
    private static final String ZH_CN = "zh_CN";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String TYPE = "_Type_";
    private static final String VALUE = "value";
    private static final String CONTEXT = "context";


    /**
     * Control key of the designer on this page. returnData and closedCallBack use it to find the
     * FormDesigner control.
     */
    protected String getDesignerKey() {
        return "proformdesigner";
    }

    /**
     * The property name picks the variant: "MobListMeta" builds the mobile layout and any other
     * name builds the desktop one. A value that is not a Map leaves formmeta null, and the builder
     * then creates a blank layout. On the desktop path the first item of the incoming layout is
     * renamed to the Name of the first context entry, so context must be a non-empty list of maps.
     * That path also writes into the caller's map.
     */
    public Map<String, Object> loadData(FormDesigner designer, Object context, String propertyName, Object value,
            String lang) {
        Map<String, Object> formmeta = null;
        boolean isMob = "MobListMeta".equals(propertyName);
        // 单据列表增强
        if (value instanceof Map) {
            if (!isMob) {
                Map<String, Object> mapName = (Map) value;
                String billName = (String) ((Map) ((List) context).get(0)).get("Name");
                ((Map) ((List) mapName.get("Items")).get(0)).put("Name", billName);
                formmeta = mapName;
            } else {
                formmeta = (Map<String, Object>) value;
            }
        }
        Map<String, Object> tMap;
        if (isMob) {
            // isPC is stored as the string "true" or "false" because the page cache holds strings.
            // beforeShowPropertyEdit parses it back.
            this.getPageCache().put("isPC", "false");
            tMap = this.createMobFormMetadata(formmeta, (List<Map<String, Object>>) context, lang);
        } else {
            this.getPageCache().put("isPC", "true");
            tMap = this.createFormMetadata(formmeta, (List<Map<String, Object>>) context, lang);
        }
        // Cached after the layout is built. Later callbacks have no other access to the list
        // context.
        this.getPageCache().put("listContext", SerializationUtils.toJsonString(context));

        return tMap;
    }

    /**
     * Always uses the MobileListModel template, whatever model type the incoming map carries. The
     * result has the same eight keys as the desktop builder, except that isPC is false and the
     * entity tree comes from the mobile field tree.
     */
    protected Map<String, Object> createMobFormMetadata(Map<String, Object> srcFormMetadata,
                                                        List<Map<String, Object>> context, String lang) {
        IFormTemplate template;
        FormMetadata formMeta;
        template = FormTemplateFactory.createTemplate("MobileListModel");
        formMeta = null;
        String name = "";
        String entityId = null;
        // 上下文中包含了当前编辑的对象
        if (context != null && !context.isEmpty()) {
            Map<String, Object> curItem = context.get(0);

            name = (String) curItem.get("Name");
            entityId = (String) curItem.get("Id");
        }
        if (srcFormMetadata == null) {
            // 空白情况下，创建新的界面元数据
            formMeta = this.createBlankMobFormMetadata(name, entityId);
        } else {
            formMeta = (FormMetadata) template.deserializeFromMap(srcFormMetadata, null);
            formMeta.createIndex();
        }

        // 补一级列表没有的部分
        if (formMeta.getItem("mobilesearch") == null) {
            this.createMobileSearchAp(formMeta);
            formMeta.createIndex(true);
        }
        if (formMeta.getItem("mobfiltersort") == null) {
            this.createMobFilterSortAp(formMeta);
            formMeta.createIndex(true);
        }

        BillListAp billListAp = (BillListAp) formMeta.getItem("_BillList_");
        // The entity id is always overwritten from the current context, so a stored layout follows
        // the entity it is opened for.
        if (billListAp != null) {
            // 补实体id
            billListAp.setEntityId(entityId);
            billListAp.setQueryType("1");
        }
        ((FormAp) formMeta.getRootAp()).setLanguage(lang);
        // keys and values are parallel arrays. Adding an entry means adding to both at the same
        // position.
        Object[] keys = {"entityreadonly", "entitytree", "id", "ui", "formmeta", "islayout", "isPC", "isv"};
        Object[] values = {true, EntityMetadataUtil.getMoblistFieldTree(context), formMeta.getId(),
                formMeta.builderDesgnerControls(), template.serializeToMap(formMeta), true, false,
                ISVService.getISVInfo().getId()};
        Map<String, Object> tMap = new HashMap(8);

        for (int i = 0; i < keys.length; ++i) {
            tMap.put((String) keys[i], values[i]);
        }
        return tMap;
    }

    /**
     * 构造空白移动一级列表元数据
     *
     * @param name     单据实体名称
     * @param entityId 单据实体标识
     */
    public FormMetadata createBlankMobFormMetadata(String name, String entityId) {
        // Items go in this order: root form, search control, filter/sort control and its three
        // panels, bill list, card view, card row. createMobFilterSortAp finds the search control
        // at index 1 and places itself at index 2.
        FormMetadata formMeta = new FormMetadata();

        MobileListFormAp formAp = this.createMobListFormAp();
        formAp.setDirection(COLUMN);
        formAp.setAlignItems(STRETCH);
        formAp.setListFormId("bos_moblist");
        formAp.setF7ListFormId("bos_moblistmodalf7");
        formAp.setShowType("Modal");
        formMeta.getItems().add(formAp);

        // The layout id is a new string id each time. Child controls use it as their parent id, so
        // it must be set before they are created.
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setKey(CARDVIEWDESIGNER);
        formMeta.setModelType("MobileListModel");

        createMobileSearchAp(formMeta);
        createMobFilterSortAp(formMeta);

        // 默认列表视图
        BillListAp bl = new BillListAp();
        bl.setId("_BillList_");
        bl.setKey("_BillList_");
        bl.setParentId(formMeta.getId());
        // The localized pattern is filled with the entity name. An entity named "Order" gives
        // "Order" followed by the pattern's suffix, and this becomes the layout name too.
        bl.setName(new LocaleString(ZH_CN, String.format(
                ResManager.loadKDString("%s移动列表", "BillListCDWDesignerPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN), name)));
        bl.setEntityId(entityId);
        formMeta.getItems().add(bl); // 主实体
        formMeta.setName(bl.getName());

        // 默认显示卡片视图
        ListCardViewAp cw = new ListCardViewAp();
        cw.setId("cardview");
        cw.setKey("cardview");
        cw.setParentId(bl.getId());
        cw.setName(
                new LocaleString(ZH_CN, ResManager.loadKDString("卡片视图", "BillListCDWDesignerPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN)));
        formMeta.getItems().add(cw);

        CardRowPanelAp cwr = new CardRowPanelAp();
        // Only the card row gets a generated id. Every other control here uses a fixed id that
        // later lookups by key depend on.
        cwr.setId(DBServiceHelper.genStringId());
        cwr.setKey("cardviewrow");
        cwr.setName(new LocaleString(ZH_CN, ResManager.loadKDString("卡片", "BillListCDWDesignerPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN)));
        cwr.setParentId(cw.getId());
        formMeta.getItems().add(cwr);
        formMeta.createIndex(true);
        return formMeta;
    }

    /**
     * The filter/sort control is placed according to what is at index 1. If that is the search
     * control, it goes right after it at index 2. If it is the bill list, it goes at index 1,
     * ahead of the list. Otherwise it is appended. Its three panels are always appended at the end
     * and are linked only by parent id.
     */
    private void createMobFilterSortAp(FormMetadata formMeta) {
        // 创建移动筛选排序控件
        MobFilterSortAp mobFilterSortAp = new MobFilterSortAp();
        mobFilterSortAp.setId("mobfiltersort");
        mobFilterSortAp.setKey("mobfiltersort");
        mobFilterSortAp.setParentId(formMeta.getId());
        mobFilterSortAp.setName(
                new LocaleString(ZH_CN, ResManager.loadKDString("移动筛选排序控件", "BillListCDWDesignerPlugin_23", BOS_DEVPORTAL_NEW_PLUGIN)));
        if (formMeta.getItems().size() > 1 && formMeta.getItems().get(1) instanceof MobileSearchAp) {
            formMeta.getItems().add(2, mobFilterSortAp);
        } else if (!formMeta.getItems().isEmpty() && formMeta.getItems().get(1) instanceof BillListAp) {
            formMeta.getItems().add(1, mobFilterSortAp);
        } else {
            formMeta.getItems().add(mobFilterSortAp);
        }

        MobFilterPanelAp mobFilterPanelAp = new MobFilterPanelAp();
        mobFilterPanelAp.setId("mobfilterpanel");
        mobFilterPanelAp.setKey("mobfilterpanel");
        mobFilterPanelAp.setParentId(mobFilterSortAp.getId());
        mobFilterPanelAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("移动过滤项", "BillListCDWDesignerPlugin_24", BOS_DEVPORTAL_NEW_PLUGIN)));
        formMeta.getItems().add(mobFilterPanelAp);

        MobSortPanelAp mobSortPanelAp = new MobSortPanelAp();
        mobSortPanelAp.setId("mobsortpanel");
        mobSortPanelAp.setKey("mobsortpanel");
        mobSortPanelAp.setParentId(mobFilterSortAp.getId());
        mobSortPanelAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("移动排序项", "BillListCDWDesignerPlugin_25", BOS_DEVPORTAL_NEW_PLUGIN)));
        formMeta.getItems().add(mobSortPanelAp);

        //创建高级筛选面板
        MobAdvFilterPanelAp mobAdvancedFilterPanelAp = new MobAdvFilterPanelAp();
        mobAdvancedFilterPanelAp.setId("mobadvfilterpanel");
        mobAdvancedFilterPanelAp.setKey("mobadvfilterpanel");
        mobAdvancedFilterPanelAp.setParentId(mobFilterSortAp.getId());
        mobAdvancedFilterPanelAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("高级筛选面板", "BillListCDWDesignerPlugin_26", BOS_DEVPORTAL_NEW_PLUGIN)));
        formMeta.getItems().add(mobAdvancedFilterPanelAp);
    }

    /**
     * Inserts at index 1, right after the root form at index 0, so the list must already hold at
     * least one item. Adding at index 1 to an empty list throws.
     */
    private void createMobileSearchAp(FormMetadata formMeta) {
        // 默认创建移动搜索控件
        MobileSearchAp mobileSearchAp = new MobileSearchAp();
        mobileSearchAp.setId("mobilesearch");
        mobileSearchAp.setKey("mobilesearch");
        mobileSearchAp.setParentId(formMeta.getId());
        mobileSearchAp.setName(
                new LocaleString(ZH_CN, ResManager.loadKDString("移动搜索控件", "BillListCDWDesignerPlugin_0", BOS_DEVPORTAL_NEW_PLUGIN)));
        formMeta.getItems().add(1, mobileSearchAp);
    }

    private MobileListFormAp createMobListFormAp() {
        return new MobileListFormAp();
    }

    /**
     * With no ModelType in the source map, a DynamicFormModel template is used; otherwise the
     * template comes from the factory for that type. A blank layout is built when there is no
     * source. A stored layout is normalized instead: column direction, no wrap and stretched items
     * are forced, and the filter container and toolbar are added if missing.
     */
    protected Map<String, Object> createFormMetadata(Map<String, Object> srcFormMetadata,
                                                    List<Map<String, Object>> context, String lang) {
        Object modelType = srcFormMetadata == null ? null : srcFormMetadata.get("ModelType");
        IFormTemplate template = modelType == null ? new DynamicFormTemplate("DynamicFormModel")
                : FormTemplateFactory.createTemplate(modelType.toString()); //无模型类型时用动态表单模型，否则按传入模型创建
        FormMetadata formMeta = null;
        String name = "";
        String entityId = null;
        // 上下文中包含了当前编辑的对象
        if (context != null && !context.isEmpty()) {
            Map<String, Object> curItem = context.get(0);

            name = (String) curItem.get("Name");
            entityId = (String) curItem.get("Id");
        }
        if (srcFormMetadata == null) {
            // 空白情况下，创建新的界面元数据
            formMeta = this.createBlankFormMetadata(name, entityId);
        } else {
            // createIndex is needed before getItem, because getItem looks items up through the
            // index.
            formMeta = (FormMetadata) ((IFormTemplate) template).deserializeFromMap(srcFormMetadata, null);
            formMeta.createIndex();
            // 默认设置垂直排序
            FormAp fm = formMeta.getRootAp();
            fm.setDirection(COLUMN);
            fm.setWrap(false);
            fm.setAlignItems(STRETCH);

            // 缺少过滤容器时补建
            FilterContainerAp filterContainerAp = (FilterContainerAp) formMeta.getItem("_FilterContainer_");
            if (filterContainerAp == null) {
                // The container is inserted at index 1, but createFilter has already appended its
                // three child views at the end. Only parent ids tie them together, not their
                // position.
                formMeta.getItems().add(1, createFilter(formMeta, entityId, name));
                formMeta.createIndex(true);
            }

            BillListAp billListAp = (BillListAp) formMeta.getItem("_BillList_");
            if (billListAp != null) {
                // 补实体id
                billListAp.setEntityId(entityId);
            }

            if (formMeta.getItem("_toolbar_") == null) {
                // Index 2 relies on the container sitting at index 1, because it was either
                // inserted just above or already present there in stored layouts.
                formMeta.getItems().add(2, createToolbar(formMeta));
                formMeta.createIndex(true);
            }

        }
        formMeta.getRootAp().setLanguage(lang);
        Object[] keys = {"entityreadonly", "entitytree", "id", "ui", "formmeta", "islayout", "isPC", "isv"};
        // Only the desktop path uses the local field tree, which combines system list elements
        // with the entity's fields. The field tree's language comes from the lang code.
        Object[] values = {true, getlistFieldTree(context, Lang.from(lang)), (formMeta).getId(),
                (formMeta).builderDesgnerControls(), ((IFormTemplate) template).serializeToMap((FormMetadata) formMeta),
                true, true, ISVService.getISVInfo().getId()};
        Map<String, Object> tMap = new HashMap(8);
        for (int i = 0; i < keys.length; ++i) {
            tMap.put((String) keys[i], values[i]);
        }
        return tMap;
    }

    /**
     * Returns a root node whose children are the system list elements followed by a single node
     * holding the entity's field tree. Fields with the same Id are merged at every depth by
     * getDistinctItems.
     */
    private static Map<String, Object> getlistFieldTree(List<Map<String, Object>> items, Lang lang) {
        Map<String, Object> node = new HashMap<String, Object>(4);
        node.put("Id", "root");
        node.put("Type", "billList");
        node.put("Name",
                ResManager.loadKDString("列表元素", "EntityMetadataUtil_3", "bos-metadata"));
        node.put("CreateType", 1);
        // 添加单据列表类型元素
        List<Map<String, Object>> nodeItems = EntityMetadataUtil.getSystemListElements(lang);
        // 添加实体字段
        EntityMetadata meta = EntityMetadataUtil.getEntityMetadata(items);
        Map<String, Object> listTree = EntityMetadataUtil.getlistFieldTree(meta, 3, true, false);
        // A tree with no Items gets an empty list, so the de-duplication always receives a list.
        List<Map<String, Object>> treeItems = (List<Map<String, Object>>) listTree.getOrDefault("Items", new ArrayList<>(3));
        listTree.put("Items", getDistinctItems(treeItems));
        nodeItems.add(listTree);

        node.put("Items", nodeItems);

        return node;
    }

    /**
     * Removes entries with a repeated Id, recursing into each entry's own Items first. A later
     * entry replaces an earlier one but keeps the earlier entry's position, because LinkedHashMap
     * keeps the first insertion order. Example: [A(Id=1), B(Id=2), C(Id=1)] becomes [C, B].
     * Entries with a null Id are dropped.
     */
    private static List<Map<String, Object>> getDistinctItems(List<Map<String, Object>> treeItems) {
        Map<String, Map<String, Object>> distinctItems = new LinkedHashMap<>(treeItems.size());

        treeItems.stream().forEach(t -> {
            if (t.get("Id") != null) {
                Object items = t.get("Items");
                if (items instanceof List) {
                    List<Map<String, Object>> sub = (List<Map<String, Object>>) items;
                    t.put("Items", getDistinctItems(sub));
                }
                distinctItems.put(String.valueOf(t.get("Id")), t);
            }
        });
        return new ArrayList<>(distinctItems.values());
    }

    /**
     * 构造空白单据列表元数据
     *
     * @param name     单据实体名称
     * @param entityId 单据实体标识
     */
    public FormMetadata createBlankFormMetadata(String name, String entityId) {
        // Items go in this order: root form, quick-search view, common-filter view, scheme-filter
        // view, filter container, toolbar, bill list, grid view, card view, card row. The three
        // filter views come before their container because createFilter adds them before returning
        // it.
        FormMetadata formMeta = new FormMetadata();

        ListFormAp formAp = this.createListFormAp();
        formAp.setDirection(COLUMN);
        formAp.setAlignItems(STRETCH);
        formMeta.getItems().add(formAp);

        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setKey(CARDVIEWDESIGNER);
        formMeta.setModelType("BillListCardViewModel");

        formMeta.getItems().add(createFilter(formMeta, entityId, name));
        formMeta.getItems().add(createToolbar(formMeta));

        // 默认列表视图
        BillListAp bl = new BillListAp();
        bl.setId("_BillList_");
        bl.setKey("_BillList_");
        bl.setParentId(formMeta.getId());
        bl.setName(new LocaleString(ZH_CN, String.format(
                ResManager.loadKDString("%s列表", "BillListCDWDesignerPlugin_22", BOS_DEVPORTAL_NEW_PLUGIN), name)));
        bl.setEntityId(entityId);
        // Only the blank desktop list sets the query type here. A stored desktop layout keeps the
        // query type it already has.
        bl.setQueryType("1");
        formMeta.getItems().add(bl); // 主实体
        formMeta.setName(bl.getName());

        // 默认显示表格
        ListGridViewAp gw = new ListGridViewAp();
        gw.setId("gridview");
        gw.setKey("gridview");
        gw.setParentId(bl.getId());
        gw.setName(new LocaleString(ZH_CN, ResManager.loadKDString("表格视图", "BillListCDWDesignerPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN)));
        formMeta.getItems().add(gw);

        // 下方形式默认卡片布局
        ListCardViewAp cw = new ListCardViewAp();
        cw.setId("cardview");
        cw.setKey("cardview");
        cw.setParentId(bl.getId());
        cw.setName(new LocaleString(ZH_CN,
                ResManager.loadKDString("卡片视图", "BillListCDWDesignerPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN)));
        // Sets layout style 2 and flex-start alignment on the card view. The blank mobile card
        // view is given neither.
        cw.setLayoutStyle(2);
        cw.setAlignContent("flex-start");
        formMeta.getItems().add(cw);

        CardRowPanelAp cwr = new CardRowPanelAp();
        cwr.setId(DBServiceHelper.genStringId());
        cwr.setKey("cardviewrow");
        cwr.setName(new LocaleString(ZH_CN, ResManager.loadKDString("卡片", "BillListCDWDesignerPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN)));
        cwr.setParentId(cw.getId());
        formMeta.getItems().add(cwr);

        formMeta.createIndex(true);
        return formMeta;
    }

    /**
     * Overriding this lets a subclass use a different desktop root form. The mobile path has its
     * own factory method.
     */
    protected ListFormAp createListFormAp() {
        return new ListFormAp();
    }

    /**
     * Adds the three filter views straight into the layout, each with the container as parent. It
     * returns the container without adding it, so the caller decides where it goes.
     */
    private FilterContainerAp createFilter(FormMetadata formMeta, String entityId, String name) {
        FilterContainerAp fContainerAp = new FilterContainerAp();
        fContainerAp.setId("_FilterContainer_");
        fContainerAp.setKey("_FilterContainer_");
        fContainerAp.setParentId(formMeta.getId());
        fContainerAp.setName(new LocaleString(ZH_CN,
                new LocaleString(ZH_CN, String.format(
                        ResManager.loadKDString("%s列表", "BillListCDWDesignerPlugin_22", BOS_DEVPORTAL_NEW_PLUGIN), name))));
        // Grow 0 keeps the filter container at its own size in the column layout instead of taking
        // extra space.
        fContainerAp.setGrow(0);

        FastSearchGridViewAp fSearchGridViewAp = new FastSearchGridViewAp();
        fSearchGridViewAp.setId("fastsearchgridview");
        fSearchGridViewAp.setKey("fastsearchgridview");
        fSearchGridViewAp.setParentId(fContainerAp.getId());
        fSearchGridViewAp.setName(
                new LocaleString(ZH_CN, ResManager.loadKDString("快捷搜索视图", "BillListCDWDesignerPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN)));
        formMeta.getItems().add(fSearchGridViewAp);

        FilterGridViewAp fw = new FilterGridViewAp();
        fw.setId("filtergridview");
        fw.setKey("filtergridview");
        fw.setParentId(fContainerAp.getId());
        fw.setName(
                new LocaleString(ZH_CN, ResManager.loadKDString("常用过滤视图", "BillListCDWDesignerPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN)));
        // Only the common-filter view is flagged as a new filter.
        fw.setNewFilter(true);
        formMeta.getItems().add(fw);

        SchemeFilterViewAp schemeFilterViewAp = new SchemeFilterViewAp();
        schemeFilterViewAp.setId("schemefilterview");
        schemeFilterViewAp.setKey("schemefilterview");
        schemeFilterViewAp.setParentId(fContainerAp.getId());
        schemeFilterViewAp
                .setName(new LocaleString(ZH_CN, ResManager.loadKDString("方案过滤视图", "BillListCDWDesignerPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN)));
        formMeta.getItems().add(schemeFilterViewAp);

        return fContainerAp;
    }

    /**
     * Called with the toolbar id before the toolbar exists in the layout. The base class adds no
     * items, so a plain toolbar stays empty.
     */
    protected void createToolbarItems(FormMetadata formMeta, String parentId) {

    }

    private ToolbarAp createToolbar(FormMetadata formMeta) {
        ToolbarAp tb = new ToolbarAp();
        tb.setId("_toolbar_");
        tb.setKey("_toolbar_");
        tb.setParentId(formMeta.getId());
        tb.setName(new LocaleString(ZH_CN,
                ResManager.loadKDString("列表工具栏", "BillListCDWDesignerPlugin_9", BOS_DEVPORTAL_NEW_PLUGIN)));
        // Items created by the hook receive the toolbar's fixed id "_toolbar_" as their parent.
        createToolbarItems(formMeta, tb.getId());
        return tb;
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();

        // Only the OK button reacts. All other button clicks are ignored here.
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            returnData();
        }
    }


    @Override
    public void click(PropertyEvent e) {
        // 交给表单设计器插件处理
        AbstractFormDesignerPlugin formPlugin = new ProFormDesignerPlugin();
        formPlugin.setView(getView());
        formPlugin.click(e);
    }


    /**
     * A String result is shown as a tip and the window stays open. Any other result, including
     * null, is sent to the parent, and the window closes.
     */
    private void returnData() {
        FormDesigner designer = (FormDesigner) getView().getControl(this.getDesignerKey());
        Object v = this.getReturnData(designer, getView().getFormShowParameter().getCustomParams());
        if (v instanceof String) {
            // 错误消息
            getView().showTipNotification((String) v);
        } else {
            getView().returnDataToParent(v);
            getView().close();
        }
    }

    @Override
    public Object getReturnData(Map<String, Object> map, Map<String, Object> parms) {
        if (map == null) {
            return false;
        }

        // Serialized before the mobile type override below, so the value sent back carries the
        // items exactly as they arrived.
        String metastr = SerializationUtils.toJsonString(map);

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("Items");
        String propName = (String) parms.get(PROPERTY_NAME);
        if ("MobListMeta".equals(propName)) {
            // In the mobile variant the first item is retyped as MobileListFormAp, so
            // FormMetadataUtil builds the mobile root form.
            list.get(0).put(TYPE, "MobileListFormAp");
        }
        FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(list);
        // The index must be rebuilt before the getItem lookups below. A lookup that finds nothing
        // yields null, and checkRepeat skips null entries.
        formMetadata.createIndex(true);
        // 检查快捷搜索视图
        ControlAp<?> fastSearchGridAp = formMetadata.getItem("fastsearchgridview");
        // 检查常用过滤视图
        ControlAp<?> filterGridAp = formMetadata.getItem("filtergridview");
        // 检查方案过滤视图控件
        ControlAp<?> schemeGridAp = formMetadata.getItem("schemefilterview");

        // Repeated field names in any of the three filter views are joined into one message, with
        // one line per view.
        String validate = checkRepeat(new ControlAp[]{fastSearchGridAp, filterGridAp, schemeGridAp});

        if (!validate.equals("")) {
            getView().showErrorNotification(validate);
            return "";
        }

        // 检查高级筛选面板
        validate = checkMobAdvFilterPanel(formMetadata.getItems());
        if (StringUtils.isNotBlank(validate)) {
            getView().showErrorNotification(validate);
            return "";
        }

        Map<String, Object> para = new HashMap();
        para.put("itemId", parms.get("itemId"));
        para.put("metaType", parms.get("metaType"));
        para.put(PROPERTY_NAME, parms.get(PROPERTY_NAME));
        // Rebuilt from the JSON copy, so the parent receives a map separate from the designer's
        // live map.
        para.put(VALUE, SerializationUtils.fromJsonString(metastr, Map.class));
        return para;
    }

    /**
     * Returns true only when the base-data check finds a clash, which stops the scan of the
     * current view. Otherwise the field name is recorded on first sight, and each later column
     * with the same name has its display name added to repeateList.
     */
    private boolean checkFilterColumnAp(ControlAp<?> ap, ControlAp<?> refprop,
                                        List<ControlAp<?>> parentList, List<String> list, Set<String> repeateList,
                                        Set<ControlAp<?>> baseDataRepeatList, EntityMetadata entityMetadata) {
        String fieldName = ((FilterColumnAp) refprop).getFieldName();
        // 检查常用过滤视图控件字段不能同时重复基础资料和基础资料的其他层级的字段
        if (ap instanceof FilterGridViewAp) {
            // Only the common-filter view rejects two columns taken from the same referenced
            // base-data entity.
            if (checkControlRepeat(parentList, fieldName, entityMetadata, baseDataRepeatList, refprop)) {
                return true;
            }
        }
        // 对字段进行重复的校验
        if (!list.contains(fieldName)) {
            // 字段名为空时不加入父级列表
            if (fieldName != null) {
                // Null field names stay out of parentList because checkControlRepeat calls
                // getParentKey on every entry there, which would fail on null.
                parentList.add(refprop);
            }
            list.add(fieldName);
        } else {
            repeateList.add(refprop.getName().getLocaleValue());
        }
        return false;
    }

    /**
     * 得到父级的key
     */
    private String getParentKey(String fieldName) {
        int lastIndexOf = fieldName.lastIndexOf('.');
        String parentKey = "";
        if (lastIndexOf > -1) {
            parentKey = fieldName.substring(0, lastIndexOf);
        }
        return parentKey;
    }

    /**
     * A top-level key (no dot) never clashes. For a dotted key, any earlier column with the same
     * parent path is a clash, unless either field is a combo or check box. On a clash both columns
     * are recorded for the merged message and true is returned.
     */
    private boolean checkControlRepeat(List<ControlAp<?>> parentList,
                                       String fieldKey, EntityMetadata entityMetadata,
                                       Set<ControlAp<?>> baseDataRepeatList, ControlAp<?> refprop) {
        String parentKey = getParentKey(fieldKey);
        if ("".equals(parentKey)) {
            return false;
        }
        boolean notCombo = isNotCombo(fieldKey, entityMetadata);
        for (ControlAp<?> controlAp : parentList) {
            String fieldName = ((FilterColumnAp) controlAp).getFieldName();
            if (parentKey.equals(getParentKey(fieldName))) {
                // 只有两者都不是下拉框或复选框的时候，才校验
                if (notCombo && isNotCombo(fieldName, entityMetadata)) {
                    // 记录重复的基础资料字段，用于合并提示
                    baseDataRepeatList.add(controlAp);
                    baseDataRepeatList.add(refprop);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断字段既不是下拉框也不是复选框
     */
    private boolean isNotCombo(String fieldKey, EntityMetadata entityMetadata) {
        String[] split = fieldKey.split("\\.");
        int length = split.length;
        Field<?> preField = entityMetadata.getFieldByKey(split[0]);
        IDataEntityProperty findProperty = null;
        if (preField instanceof BasedataField) {
            BasedataField basedataField = (BasedataField) preField;
            // Without an entity number the referenced type cannot be loaded, so only the top-level
            // field is tested.
            String number = MetadataDao.getEntityNumberById(basedataField.getBaseEntityId());
            if (number != null) {
                //组装的基础资料只对基础资料字段有效
                BasedataEntityType dt = (BasedataEntityType) EntityMetadataCache.getSubDataEntityType(number,
                        ((BasedataField) preField).getRuntimeRefProps());
                if (length > 1) {
                    String infoKey = fieldKey.split("\\.")[1];
                    findProperty = dt.findProperty(infoKey);
                }
                // The third segment is resolved only when the second is itself base data.
                // Otherwise the second-level property is the one tested.
                if (length > 2 && findProperty instanceof BasedataProp) {
                    BasedataEntityType complexType = (BasedataEntityType) ((BasedataProp) findProperty).getComplexType();
                    String infoKey1 = fieldKey.split("\\.")[2];
                    findProperty = complexType.findProperty(infoKey1);
                }
            }
        }
        if (findProperty != null) {
            return !((findProperty instanceof ComboProp) || (findProperty instanceof BooleanProp));
        } else {
            return !((preField instanceof ComboField) || (preField instanceof CheckBoxField));
        }
    }

    /**
     * Scans one view's columns in order and adds up to two messages. One lists the columns taken
     * from the same base data; the other lists the repeated field names using the given format.
     */
    private void checkFilterViewAp(ControlAp<?> ap, List<ControlAp<?>> items, String format,
                                   List<String> repeateMessages) {
        List<String> list = new ArrayList<>();
        Set<String> repeateList = new HashSet<>();
        Set<ControlAp<?>> baseDataRepeatList = new HashSet<>();
        List<ControlAp<?>> parentList = new ArrayList<>();
        // The entity metadata comes from the cached list context, so this relies on loadData
        // having stored it.
        EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(getContext());
        for (ControlAp<?> refprop : items) {
            if (refprop instanceof FilterColumnAp) {
                if (checkFilterColumnAp(ap, refprop, parentList, list, repeateList,
                        baseDataRepeatList, entityMetadata)) {
                    // The first base-data clash ends the scan, so the message names only that
                    // pair. Repeats found before it are still reported.
                    break;
                }
            }
        }
        if (!baseDataRepeatList.isEmpty()) {
            List<String> baseDataRepeatNameList = new ArrayList<>(10);
            for (ControlAp<?> controlAp : baseDataRepeatList) {
                baseDataRepeatNameList.add(controlAp.getName().getLocaleValue());
            }
            repeateMessages.add(String.format(
                    ResManager.loadKDString("%1$s不支持放两个相同的基础资料:%2$s", "BillListCDWDesignerPlugin_10",
                            BOS_DEVPORTAL_NEW_PLUGIN),
                    ap.getName(),
                    String.join(",", baseDataRepeatNameList)));
        }
        if (!repeateList.isEmpty()) {
            repeateMessages.add(String.format(format, ap.getName(), String.join(",", repeateList)));
        }
    }

    /**
     * For each view it takes the child columns of quick-search, scheme-filter and common-filter
     * views. An empty result string means no repeats.
     */
    private String checkRepeat(ControlAp<?>[] aps) {
        // 记录重复的信息
        List<String> repeateMessages = new ArrayList<>();
        // 校验用的列表
        List<ControlAp<?>> items = null;
        // The pattern takes the view name and then the repeated column names.
        String format = ResManager.loadKDString("%1$s的字段%2$s重复。", "BillListCDWDesignerPlugin_11", BOS_DEVPORTAL_NEW_PLUGIN);
        for (ControlAp<?> ap : aps) {
            if (ap instanceof FastSearchGridViewAp) {
                FastSearchGridViewAp sFilterViewAp = ((FastSearchGridViewAp) ap);
                items = sFilterViewAp.getItems();

            } else if (ap instanceof SchemeFilterViewAp) {
                SchemeFilterViewAp sFilterViewAp = ((SchemeFilterViewAp) ap);
                items = sFilterViewAp.getItems();
            } else if (ap instanceof FilterGridViewAp) {
                FilterGridViewAp sFilterViewAp = ((FilterGridViewAp) ap);
                items = sFilterViewAp.getItems();
            }
            if (items != null && !items.isEmpty()) {
                checkFilterViewAp(ap, items, format, repeateMessages);
            }

        }
        // The messages are joined with CRLF so each view's problem shows on its own line.
        return String.join("\r\n", repeateMessages);
    }

    /**
     * 检测高级过滤项，目前支持一个高级筛选面板
     */
    private String checkMobAdvFilterPanel(List<ControlAp<?>> items) {
        List<ControlAp<?>> mobAdvFilterPanelItems = new ArrayList<>(10);
        List<ControlAp<?>> mobFilterPanelApItems = new ArrayList<>(10);
        int count = 0;
        for (ControlAp<?> ap : items) {
            if (ap instanceof MobAdvFilterPanelAp) {
                MobAdvFilterPanelAp mobAdvFilterPanelAp = (MobAdvFilterPanelAp) ap;
                mobAdvFilterPanelItems.addAll(mobAdvFilterPanelAp.getItems());
                count++;
            }
            if (ap instanceof MobFilterPanelAp) {
                MobFilterPanelAp mobFilterPanelAp = (MobFilterPanelAp) ap;
                mobFilterPanelApItems.addAll(mobFilterPanelAp.getItems());
            }
        }
        if (count > 1) {
            return ResManager.loadKDString("只能添加一个高级筛选面板。", "BillListCDWDesignerPlugin_12", BOS_DEVPORTAL_NEW_PLUGIN);
        }
        StringBuilder message = new StringBuilder();
        if (CollectionUtils.isNotEmpty(mobAdvFilterPanelItems) && CollectionUtils.isNotEmpty(mobFilterPanelApItems)) {
            Map<String, String> advFilterItems = new HashMap<>(16);
            for (ControlAp<?> mobAdvFilterPanelItem : mobAdvFilterPanelItems) {
                FilterColumnAp item = (FilterColumnAp) mobAdvFilterPanelItem;
                if (advFilterItems.containsKey(item.getFieldName())) {
                    // The second and later columns with a field already seen are collected. The
                    // first one stays in the map for the cross-check.
                    message.append(item.getName().toString()).append(' ');
                    continue;
                }
                advFilterItems.put(item.getFieldName(), item.getName().toString());
            }
            if (StringUtils.isNotBlank(message.toString())) {
                return String.format(ResManager.loadKDString("%s与高级筛选面板中的过滤项重复。", "BillListCDWDesignerPlugin_27", BOS_DEVPORTAL_NEW_PLUGIN), message.toString());
            }
            Map<String, String> filterItems = mobFilterPanelApItems.stream().collect(
                    Collectors.toMap(item -> ((FilterColumnAp) item).getFieldName(), item -> item.getName().toString(), (key1, key2) -> key2));
            for (Map.Entry<String, String> entry : advFilterItems.entrySet()) {
                String fieldName = entry.getKey();
                if (filterItems.containsKey(fieldName)) {
                    message.append(entry.getValue()).append(' ');
                }
            }
            if (StringUtils.isNotBlank(message.toString())) {
                return String.format(ResManager.loadKDString("%s与移动过滤项中的过滤项重复。", "BillListCDWDesignerPlugin_28", BOS_DEVPORTAL_NEW_PLUGIN), message.toString());
            }
        }
        return null;
    }

    /**
     * 属性设置回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Two kinds of result are handled: a batch scheme-filter edit and an operations edit. A
        // List result is reduced to its first map. Other results fall through to the superclass.
        Object object = e.getReturnData();

        if (object == null) {
            return;
        }

        Map<String, Object> map = null;
        if (object instanceof Map) {
            map = (Map<String, Object>) object;
        } else if (object instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) object;
            map = list.get(0);
        }
        if (map == null) {
            return;
        }
        // The scheme-filter view's current elements are removed, and a new column is created for
        // each returned entry whose Value is non-empty. Each column takes its field name from Id
        // and its caption from Name.
        if ("BatchSetFilter".equals(map.get(PROPERTY_NAME).toString())) {
            List<Map<String, Object>> value = (List) map.get(VALUE);
            FormDesigner designer = (FormDesigner) getView().getControl(this.getDesignerKey());
            Map<String, Object> container = new HashMap<String, Object>();
            container.put("Id", "schemefilterview");
            designer.removeUIElements(container.get("Id").toString());
            for (Map<String, Object> tmp : value) {
                String name = tmp.get("Name").toString();
                if (tmp.get("Value") == null || StringUtils.isEmpty(tmp.get("Value").toString())) {
                    continue;
                }
                Map<String, Object> newItem = null;
                newItem = new HashMap(1);
                newItem.put(TYPE, "SchemeFilterColumnAp");
                // Columns are built through the BillListCardViewModel type table and given a fresh
                // id each, so the rebuilt set never reuses old ids.
                ControlAp<?> ctl = FormMetadataUtil.getControlAp("BillListCardViewModel", newItem);
                SchemeFilterColumnAp schemeFilterColumnAp = (SchemeFilterColumnAp) ctl;
                schemeFilterColumnAp.setFieldName(tmp.get("Id").toString());
                ctl.setId(DBServiceHelper.genStringId());
                ctl.setParentId("schemefilterview");
                ctl.setName(new LocaleString(name));
                designer.createUIElement(FormMetadataUtil.controlApToMap("BillListCardViewModel", ctl), container);
            }
        } else if ("OperationKey".equals(map.get(PROPERTY_NAME).toString())) {
            // 把返回的操作写回列表上下文
            List<Map<String, Object>> listContext = getContext();
            // getContext returns a fresh deserialized copy, so the change takes effect only once
            // the context is written back to the cache below.
            final Map<String, Object> map2 = listContext.get(0);
            map2.put("Operations", ((Map<String, Object>) map.get("operations")).get(VALUE));
            this.getPageCache().put(PARAM_LISTCONTEXT, SerializationUtils.toJsonString(listContext));
        }
        super.closedCallBack(e);

    }

    /**
     * 属性值编辑器显示之前，可在这里进行参数的动态设置
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
        // Every editor gets three values: a flag showing it was opened from this designer, the
        // cached entity id, and the cached latest entity version.
        showParameter.setCustomParam("fromProFormDesigner", "true");
        showParameter.setCustomParam("designerEntityId", this.getView().getPageCache().get("entityId"));
        showParameter.setCustomParam("lastEntityVersion",
                this.getView().getPageCache().get(String.format("%s_%s", "listmeta", "latestEntityVersion")));

        // The branch depends on the editor's form id. Most branches put the cached list context
        // into the editor's context. The remaining branches keep the context the editor already
        // has, or change only part of it.
        if ("ide_listpictureid".equals(showParameter.getFormId())) {
            showParameter.setCustomParam(CONTEXT, this.getContext());
            showParameter.setCustomParam("type", "billlist");
        } else if ("ide_batchsetfilter".equals((showParameter.getFormId())) || "bos_comparetypeconfig".equals((showParameter.getFormId()))) {
            showParameter.setCustomParam(CONTEXT, showParameter.getCustomParam(CONTEXT));
            showParameter.setCustomParam("schemefilter", EntityMetadataUtil.getFieldlist(this.getContext()));
            showParameter.setCustomParam("type", "billlist");
            showParameter.setCustomParam("formid", showParameter.getFormId());
        } else if ("ide_clientrules".endsWith(showParameter.getFormId()) || "ide_listclientrules".endsWith((showParameter.getFormId()))) {
            List<List<Map<String, Object>>> clientRule = (List<List<Map<String, Object>>>) showParameter
                    .getCustomParam(CONTEXT);
            // Slot 1 of the client-rule context is replaced with the list context, and the other
            // slots are kept.
            clientRule.set(1, this.getContext());
            showParameter.setCustomParam(CONTEXT, clientRule);
        } else if ("ide_listcolumnconfig".equalsIgnoreCase(showParameter.getFormId()) || "ide_listfieldid".equalsIgnoreCase(showParameter.getFormId())) {
            if ("JoinPropertyName".equals(showParameter.getCustomParam(PROPERTY_NAME))) {
                showParameter.setCustomParam("isNeedSeq", false);
            }
            Map<String, String> item = (Map<String, String>) e.getParam().get("item");
            // Base-data field types are kept, and orgValue is turned on only when the edited item
            // is the bill list itself.
            if ("BillListAp".equals(item.get(TYPE))) {
                if (showParameter.getCustomParam("fieldTypes") != null) {
                    showParameter.setCustomParam("fieldTypes", showParameter.getCustomParam("fieldTypes"));
                }
                showParameter.setCustomParam("orgValue", true);
            }
            showParameter.setCustomParam(CONTEXT, showParameter.getCustomParam(CONTEXT));
        } else if ("ide_filterseditnew".equalsIgnoreCase(showParameter.getFormId())) {
            List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) showParameter
                    .getCustomParam(CONTEXT);
            // 确保有一个实体字段
            if (context.get(0).isEmpty()) {
                Map<String, Object> map = new HashMap<>();
                map.put(TYPE, "MainEntity");
                context.get(0).add(map);
                context.set(0, context.get(0));
            }
            showParameter.setCustomParam(CONTEXT, showParameter.getCustomParam(CONTEXT));
        } else if ("ide_moblistfieldid".equalsIgnoreCase(showParameter.getFormId())) {
            showParameter.setCustomParam("designerContext", this.getContext());
        } else {
            showParameter.setCustomParam(CONTEXT, this.getContext());
        }
        // isPC is sent only for the desktop variant. A mobile or missing cache value leaves the
        // parameter unset.
        boolean isPC = Boolean.parseBoolean(this.getPageCache().get("isPC"));
        if (isPC) {
            showParameter.setCustomParam("isPC", isPC);
        }
        // The edited item's type is passed on under _Type_, so the editor can tell which control
        // it is editing.
        Object itemParam = e.getParam().get("item");
        if (itemParam != null) {
            Map<String, Object> item = (Map<String, Object>) e.getParam().get("item");
            if (item != null && item.get(TYPE) != null) {
                showParameter.setCustomParam(TYPE, item.get(TYPE));
            }
        }
        super.beforeShowPropertyEdit(e, showParameter);
    }

    /**
     * 从页面缓存读取列表上下文
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Map<String, Object>> getContext() {
        List<Map<String, Object>> data = SerializationUtils
                .fromJsonStringToList(this.getPageCache().get(PARAM_LISTCONTEXT), Map.class);
        return data;
    }

    public Object getReturnData(FormDesigner designer, Map<String, Object> params) {
        return null;
    }
}
