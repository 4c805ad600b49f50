/*
 * Builds, opens and returns the list-layout metadata edited in a sub form designer, for either a
 * PC bill list or a mobile list. loadData picks the mobile or PC path from the property name. It
 * then deserializes the given layout, or builds a blank one, and adds any required controls that
 * are missing. It opens the designer and caches the context list as JSON in the page cache.
 * Property editors opened from the designer get that cached context and an isPC flag through
 * beforeShowPropertyEdit, and their results come back through closedCallBack. Pressing OK runs
 * getReturnData, which validates the designer content and wraps it for the parent form.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.ISubDesginer;
import kd.bos.designer.dao.DynamicFormTemplate;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.filter.FastSearchGridViewAp;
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
import kd.bos.metadata.list.QingViewAp;
import kd.bos.servicehelper.DBServiceHelper;

public class BillListCDWDesignerPlugin extends AbstractFormDesignerPlugin implements ISubDesginer {

	/**
	 * Page cache key for the JSON form of the context list. loadData and closedCallBack write it;
	 * getContext reads it back, so loadData must run before any editor asks for context.
	 */
	public final static String PARAM_LISTCONTEXT = "listContext";
	/**
	 * Key of the FormDesigner control on this form. It is also the key given to blank metadata
	 * built here.
	 */
	private final static String CARDVIEWDESIGNER = "subformdesigner";
	private static final String ENTITY_TREE = "entitytree";
	private static final String FORM_META = "formmeta";
	private static final String COLUMN = "column";
	private static final String STRETCH = "stretch";
	private static final String ZH_CN = "zh_CN";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String PROPERTY_NAME = "propertyName";
	/**
	 * 控件类型
	 * **/
	private static final String TYPE="_Type_";
	private static final String VALUE="value";
	private static final String CONTEXT = "context";

	/**
	 * returnData and closedCallBack look up the designer control with this key, so a subclass that
	 * returns another key changes which control they use.
	 */
	@Override
	protected String getDesignerKey() {
		return CARDVIEWDESIGNER;
	}

	/**
	 * Returns the payload map that was opened in the designer. When value is not a Map, formmeta
	 * stays null and the builders create a blank layout instead of loading one.
	 */
	public Map<String, Object> loadData(FormDesigner designer, Object context, String propertyName, Object value, String lang) {

		Map<String, Object> formmeta = null;
		// Only the exact property name MobListMeta takes the mobile path; every other name builds
		// a PC list layout.
		boolean isMob = "MobListMeta".equals(propertyName);
		if (value instanceof Map) {
			if (!isMob) {
				// Copies the Name of the first context item onto the first Items entry, so the
				// loaded root form shows the current bill name. This needs a non-empty context
				// list and a non-empty Items list, or the casts and get(0) calls throw.
				Map<String, Object> valueMap = (Map<String, Object>) value;
				// 获取 name
				String billName = (String) ((Map<String, Object>) ((List<Map<String, Object>>) context).get(0)).get("Name");
				((Map<String, Object>) ((List<Map<String, Object>>) valueMap.get("Items")).get(0)).put("Name", billName);
				formmeta = valueMap;
			} else {
				formmeta = (Map<String, Object>) value;
			}
		}
		
		Map<String, Object> tMap = null;
		if (isMob) {
			// Stored as a string so beforeShowPropertyEdit can parse it for editors. The PC branch
			// never writes this key, so isPC reaches editors only after a mobile load.
			getPageCache().put("isPC", "false");
			// 构造移动表单
			tMap = createMobFormMetadata(formmeta, (List<Map<String, Object>>) context, lang);
			designer.open("MobileListModel", tMap);
		} else {
			tMap = createFormMetadata(formmeta, (List<Map<String, Object>>) context, lang);
			designer.open("BillListCardViewModel", tMap);
		}
		
		// Limits the designer side bar to the entity field tree and the outline.
		designer.resetSideBar(new String[] { ENTITY_TREE, "outline" });
		// 用于同步listcolumnconfig用
		this.getPageCache().put(PARAM_LISTCONTEXT, SerializationUtils.toJsonString(context));
		return tMap;
	}

	/**
	 * Loads or creates the mobile layout and makes sure the search and filter-sort controls exist.
	 * It binds the bill list to the current entity and returns the designer payload. Name and
	 * entity id come from the first context item, or default to an empty name and a null id when
	 * context is null or empty.
	 */
	protected Map<String, Object> createMobFormMetadata(Map<String, Object> srcFormmeta, List<Map<String, Object>> context, String lang) {
		IFormTemplate template = FormTemplateFactory.createTemplate("MobileListModel");
		FormMetadata formMeta = null;
		String name = "";
		String entityId = null;
		if (context != null && !context.isEmpty()) {
			Map<String, Object> curItem = context.get(0);
			name = (String) curItem.get("Name");
			entityId = (String) curItem.get("Id");
		}
		if (srcFormmeta == null) {
			formMeta = createBlankMobFormMetadata(name, entityId);
		} else {
			formMeta = (FormMetadata) template.deserializeFromMap(srcFormmeta, null);
			// Builds the id index so the getItem lookups below can find controls in the loaded
			// layout.
			formMeta.createIndex();
		}
		// The search control is added before the filter-sort check, so createMobFilterSortAp finds
		// it at index 1 and places itself at index 2. Each insert is followed by a forced index
		// rebuild, because the item list has changed.
		if(formMeta.getItem("mobilesearch") == null) {
			createMobileSearchAp(formMeta);
			formMeta.createIndex(true);
		}
		if(formMeta.getItem("mobfiltersort") == null) {
			createMobFilterSortAp(formMeta);
			formMeta.createIndex(true);
		}else{
			// update mobadvfilterpanelap id
			updateMobAdvFilterPanelAp(formMeta.getItem("mobfiltersort"));
		}
		BillListAp billListAp = (BillListAp) formMeta.getItem("_BillList_");
		if (billListAp != null) {
			// Rebinds a loaded list to the entity in the current context, so the saved layout is
			// reused with the current entity.
			billListAp.setEntityId(entityId);
		}

		formMeta.getRootAp().setLanguage(lang);

		// map 初始化时，设置初始容量为8，默认是16
		Map<String, Object> tMap = new HashMap<String, Object>(8);
		tMap.put("entityreadonly", true);
		tMap.put("entitytree", EntityMetadataUtil.getMoblistFieldTree(context));
		tMap.put("id", formMeta.getId());
		tMap.put("ui", formMeta.builderDesgnerControls());
		// The metadata is serialized again, and then each plugin's Inherit flag from the source
		// map is copied onto the new map.
		tMap.put("formmeta", fillBackPluginInheritProperty(srcFormmeta, template.serializeToMap(formMeta)));
		tMap.put("islayout", Boolean.valueOf(true));
		tMap.put("isPC", false);
		tMap.put("isv", ISVService.getISVInfo().getId());
		return tMap;
	}

	/**
	 * 创建移动列表空白formmeta
	 */
	public FormMetadata createBlankMobFormMetadata(String name, String entityId) {
		// Items end up in this order. First the root list form and the search control (inserted at
		// index 1), then filter-sort, then its three panels. The bill list, card view and card row
		// follow. For example, the items go from [form] to [form, search] to [form, search,
		// filtersort], and the rest are appended.
		FormMetadata formMeta = new FormMetadata();

		MobileListFormAp formAp = createMobListFormAp();
		formAp.setDirection(COLUMN);
		formAp.setAlignItems(STRETCH);
		formAp.setListFormId("bos_moblist");
		formAp.setF7ListFormId("bos_moblistmodalf7");
		formAp.setShowType("Modal");

		formMeta.getItems().add(formAp);
		// The id must be set before the search and filter-sort controls are built, because both
		// use it as their parent id.
		formMeta.setId(DBServiceHelper.genStringId());
		formMeta.setKey(CARDVIEWDESIGNER);
		formMeta.setModelType("MobileListModel");

		// 移动搜索控件
		createMobileSearchAp(formMeta);
		// 移动筛选排序控件
		createMobFilterSortAp(formMeta);

		BillListAp bl = new BillListAp();
		// This fixed id is the one createMobFormMetadata and createFormMetadata look up to rebind
		// the entity.
		bl.setId("_BillList_");
		bl.setKey("_BillList_");
		bl.setParentId(formMeta.getId());
		// The localized pattern has its %s replaced by the bill name. An empty name leaves only
		// the pattern text.
		bl.setName(new LocaleString(ZH_CN, String.format(ResManager.loadKDString("%s移动列表", "BillListCDWDesignerPlugin_17", BOS_DESIGNER_PLUGIN),
				new Object[] { name })));
		bl.setEntityId(entityId);

		formMeta.getItems().add(bl);
		formMeta.setName(bl.getName());

		ListCardViewAp cw = new ListCardViewAp();
		cw.setId("cardview");
		cw.setKey("cardview");
		cw.setParentId(bl.getId());
		cw.setName(new LocaleString(ZH_CN, ResManager.loadKDString("卡片视图", "BillListCDWDesignerPlugin_2", BOS_DESIGNER_PLUGIN)));
		formMeta.getItems().add(cw);

		CardRowPanelAp cwr = new CardRowPanelAp();
		// Unlike the card view, the card row gets a freshly generated id on each blank build.
		cwr.setId(DBServiceHelper.genStringId());
		cwr.setKey("cardviewrow");
		cwr.setName(new LocaleString(ZH_CN, ResManager.loadKDString("卡片", "BillListCDWDesignerPlugin_3", BOS_DESIGNER_PLUGIN)));
		cwr.setParentId(cw.getId());

		formMeta.getItems().add(cwr);
		// A forced index rebuild after all items are added, so getItem works on the new layout.
		formMeta.createIndex(true);

		return formMeta;
	}

	/**
	 * Where filter-sort goes depends on item 1. It goes at index 2 when item 1 is the search
	 * control, at index 1 when item 1 is the bill list, and is appended otherwise. Its filter,
	 * sort and advanced filter panels are always appended and linked to it through their parent
	 * ids.
	 */
	private void createMobFilterSortAp(FormMetadata formMeta) {
		MobFilterSortAp mobFilterSortAp = new MobFilterSortAp();
		mobFilterSortAp.setId("mobfiltersort");
		mobFilterSortAp.setKey("mobfiltersort");
		mobFilterSortAp.setParentId(formMeta.getId());
		mobFilterSortAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("移动筛选排序控件", "BillListCDWDesignerPlugin_18", BOS_DESIGNER_PLUGIN)));
		if (formMeta.getItems().size() > 1 && formMeta.getItems().get(1) instanceof MobileSearchAp) {
			formMeta.getItems().add(2, mobFilterSortAp);
		} else if (!formMeta.getItems().isEmpty() && formMeta.getItems().get(1) instanceof BillListAp) {// 移动搜索筛选标签集合 初始化控件默认移动搜索
			formMeta.getItems().add(1, mobFilterSortAp);
		} else {
			formMeta.getItems().add(mobFilterSortAp);
		}
		
		// 筛选标签
		MobFilterPanelAp mobFilterPanelAp = new MobFilterPanelAp();
		mobFilterPanelAp.setId("mobfilterpanel");
		mobFilterPanelAp.setKey("mobfilterpanel");
		mobFilterPanelAp.setParentId(mobFilterSortAp.getId());
		mobFilterPanelAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("移动过滤项", "BillListCDWDesignerPlugin_19", BOS_DESIGNER_PLUGIN)));
		formMeta.getItems().add(mobFilterPanelAp);

		// 排序标签
		MobSortPanelAp mobSortPanelAp = new MobSortPanelAp();
		mobSortPanelAp.setId("mobsortpanel");
		mobSortPanelAp.setKey("mobsortpanel");
		mobSortPanelAp.setParentId(mobFilterSortAp.getId());
		mobSortPanelAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("移动排序项", "BillListCDWDesignerPlugin_20", BOS_DESIGNER_PLUGIN)));
		formMeta.getItems().add(mobSortPanelAp);

		// 高级筛选面板
		MobAdvFilterPanelAp mobAdvancedFilterPanelAp = new MobAdvFilterPanelAp();
		mobAdvancedFilterPanelAp.setId("mobadvfilterpanel");
		mobAdvancedFilterPanelAp.setKey("mobadvfilterpanel");
		mobAdvancedFilterPanelAp.setParentId(mobFilterSortAp.getId());
		mobAdvancedFilterPanelAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("高级筛选面板", "BillListCDWDesignerPlugin_21", BOS_DESIGNER_PLUGIN)));
		formMeta.getItems().add(mobAdvancedFilterPanelAp);
	}

	/**
	 * Always inserts at index 1, directly after the root form. The item list must already hold at
	 * least one item, or add(1, …) throws IndexOutOfBoundsException.
	 */
	private void createMobileSearchAp(FormMetadata formMeta) {
		MobileSearchAp mobileSearchAp = new MobileSearchAp();
		mobileSearchAp.setId("mobilesearch");
		mobileSearchAp.setKey("mobilesearch");
		mobileSearchAp.setParentId(formMeta.getId());
		mobileSearchAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("移动搜索控件", "BillListCDWDesignerPlugin_0", BOS_DESIGNER_PLUGIN)));
		formMeta.getItems().add(1, mobileSearchAp);
	}

	/**
	 * Looks only at the first advanced filter panel among the filter-sort children. If its id is
	 * not already mobadvfilterpanel, it is renamed and every field under it is re-parented to the
	 * new id, so the children still point at their panel.
	 */
	private void updateMobAdvFilterPanelAp(ControlAp<?> item) {
		MobFilterSortAp mobFilterSortAp = (MobFilterSortAp)item;
		List<ControlAp<?>> items = mobFilterSortAp.getItems();
		for(ControlAp<?> ap :items){
			if(ap instanceof MobAdvFilterPanelAp){
				if(StringUtils.equals("mobadvfilterpanel", ap.getId())){
					break;
				}else{
					MobAdvFilterPanelAp mobAdvFilterPanelAp = (MobAdvFilterPanelAp)ap;
					mobAdvFilterPanelAp.setId("mobadvfilterpanel");
					List<ControlAp<?>> fieldList = mobAdvFilterPanelAp.getItems();
					for(ControlAp<?> controlAp : fieldList){
						controlAp.setParentId("mobadvfilterpanel");
					}
					break;
				}
			}
		}		
	}
	
	private MobileListFormAp createMobListFormAp() {
		return new MobileListFormAp();
	}

	/**
	 * PC counterpart of createMobFormMetadata. It serializes through a DynamicFormModel template,
	 * and a loaded layout gets the filter container and toolbar added when they are missing.
	 */
	protected Map<String, Object> createFormMetadata(Map<String, Object> srcFormmeta, List<Map<String, Object>> context, String lang) {
		IFormTemplate template = (IFormTemplate) new DynamicFormTemplate("DynamicFormModel");
		FormMetadata formMeta = null;
		String name = "";
		String entityId = null;
		if (context != null && !context.isEmpty()) {
			Map<String, Object> curItem = context.get(0);
			name = (String) curItem.get("Name");
			entityId = (String) curItem.get("Id");
		}
		
		if (srcFormmeta == null) {
			formMeta = createBlankFormMetadata(name, entityId);
		} else {
			formMeta = (FormMetadata) template.deserializeFromMap(srcFormmeta, null);
			formMeta.createIndex();

			FormAp fm = formMeta.getRootAp();
			// The root flex settings are forced on every load, so loaded layouts share the column,
			// no-wrap and stretch layout of blank ones.
			fm.setDirection(COLUMN);
			fm.setWrap(false);
			fm.setAlignItems(STRETCH);
			FilterContainerAp filterContainerAp = (FilterContainerAp) formMeta.getItem("_FilterContainer_");
			if (filterContainerAp == null) {
				// createFilter appends the three filter views itself, and the container is
				// inserted at index 1. A loaded [form, billList] with no filter and no toolbar
				// becomes [form, filter, toolbar, billList, filter views].
				formMeta.getItems().add(1, createFilter(formMeta, entityId, name));
				formMeta.createIndex(true);
			}
			BillListAp billListAp = (BillListAp) formMeta.getItem("_BillList_");
			if (billListAp != null) {
				billListAp.setEntityId(entityId);
			}
			if (formMeta.getItem("_toolbar_") == null) {
				formMeta.getItems().add(2, createToolbar(formMeta));
				formMeta.createIndex(true);
			}

		}

		// map 初始化时，设置初始容量为8，默认是16
		Map<String, Object> tMap = new HashMap<String, Object>(8);
		formMeta.getRootAp().setLanguage(lang);
		tMap.put("entityreadonly", true);
		// The PC path uses the list field tree, while the mobile path uses the mobile list field
		// tree.
		tMap.put("entitytree", EntityMetadataUtil.getlistFieldTree(context));
		tMap.put("id", formMeta.getId());
		tMap.put("ui", formMeta.builderDesgnerControls());
		tMap.put("formmeta", fillBackPluginInheritProperty(srcFormmeta, template.serializeToMap(formMeta)));
		tMap.put("islayout", Boolean.valueOf(true));
		tMap.put("isPC", true);
		tMap.put("isv", ISVService.getISVInfo().getId());
		return tMap;
	}
	
	/**
	 * 回填插件的继承属性，实体切换时，插件及其继承属性不会变更。
	 */
	private Map<String, Object> fillBackPluginInheritProperty(Map<String, Object> originMeta, Map<String, Object> needFillMeta) {
		// Copies the Inherit flags of the source root plugins onto plugins with the same class
		// name in the freshly serialized map, changing needFillMeta in place. For example, a
		// source plugin with ClassName a.B and Inherit true turns a serialized a.B with Inherit
		// false into true. needFillMeta is returned unchanged when either map, or either Items
		// list, is null or empty.
		if(originMeta == null || originMeta.isEmpty() || needFillMeta == null || needFillMeta.isEmpty()) {
			return needFillMeta;
		}
		if(originMeta == null || originMeta.isEmpty()) {
			return needFillMeta;
		}
		List<Map<String, Object>> originItems = (List<Map<String, Object>>) originMeta.get("Items");
		List<Map<String, Object>> needFillItems = (List<Map<String, Object>>) needFillMeta.get("Items");
		if(originItems == null || originItems.isEmpty() || needFillItems == null || needFillItems.isEmpty()) {
			return needFillMeta;
		}
		if(originItems.get(0) == null || needFillItems.get(0) == null) {
			return needFillMeta;
		}
		// Stays empty when the source root has no plugins, and then fillPluginInherit changes
		// nothing.
		Map<String, Boolean> inheritMap = new HashMap<>(16);
		Map<String, Object> content = originItems.get(0);
		List<Map<String, Object>> plugins = (List<Map<String, Object>>) content.get("Plugins");
		if(plugins != null && !plugins.isEmpty()) {
			inheritMap = getPluginInheritMap(plugins);
		}
		fillPluginInherit(needFillMeta, inheritMap);
		return needFillMeta;
	}
	
	/**
	 * Builds a map from class name to Inherit flag. Entries with a blank class name or a missing
	 * flag are skipped, and for a duplicate class name the last entry wins.
	 */
	private Map<String, Boolean> getPluginInheritMap(List<Map<String, Object>> plugins) {
		Map<String, Boolean> inheritMap = new HashMap<>();
		if(plugins == null) {
			return inheritMap;
		}
		for(Map<String, Object> plugin : plugins) {
			String className = (String) plugin.get("ClassName");
			Boolean inherit = (Boolean) plugin.get("Inherit");
			if(StringUtils.isNotBlank(className) && inherit != null) {
				inheritMap.put(className, inherit);
			}
		}
		return inheritMap;
	}
	
	/**
	 * Only the first item's plugins are updated. Plugins whose class is not in the map keep their
	 * serialized flag, and the item list must hold at least one item.
	 */
	private void fillPluginInherit(Map<String, Object> meta, Map<String, Boolean> inheritMap) {
		if(meta == null) {
			return;
		}
		List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("Items");
		if(items == null) {
			return;
		}
		List<Map<String, Object>> plugins = (List<Map<String, Object>>) items.get(0).get("Plugins");
		if(plugins == null) {
			return;
		}
		for(Map<String, Object> plugin : plugins) {
			String className = (String) plugin.get("ClassName");
			if(StringUtils.isNotBlank(className) && inheritMap.containsKey(className)) {
				plugin.put("Inherit", inheritMap.get(className));
			}
		}
	}

	public FormMetadata createBlankFormMetadata(String name, String entityId) {
		// Items are ordered [form, fastsearch, filtergrid, schemefilter, filter container,
		// toolbar, billList, gridview, cardview, qingview, cardrow], because createFilter appends
		// its views before the container is added. The hierarchy comes from the parent ids, not
		// from this order.
		FormMetadata formMeta = new FormMetadata();

		ListFormAp formAp = createListFormAp();
		formAp.setDirection(COLUMN);
		formAp.setAlignItems(STRETCH);

		formMeta.getItems().add(formAp);
		// Set before createFilter and createToolbar, which use the form id as the parent id of the
		// container and the toolbar.
		formMeta.setId(DBServiceHelper.genStringId());
		formMeta.setKey(CARDVIEWDESIGNER);
		formMeta.setModelType("BillListCardViewModel");

		formMeta.getItems().add(createFilter(formMeta, entityId, name));
		formMeta.getItems().add(createToolbar(formMeta));

		BillListAp bl = new BillListAp();
		bl.setId("_BillList_");
		bl.setKey("_BillList_");
		bl.setParentId(formMeta.getId());
		bl.setName(new LocaleString(ZH_CN, String.format(ResManager.loadKDString("%s列表", "BillListCDWDesignerPlugin_22", BOS_DESIGNER_PLUGIN),
				new Object[] { name })));
		bl.setEntityId(entityId);
		// 默认为多实体
		bl.setQueryType("1");

		formMeta.getItems().add(bl);
		formMeta.setName(bl.getName());

		ListGridViewAp gw = new ListGridViewAp();
		gw.setId("gridview");
		gw.setKey("gridview");
		gw.setParentId(bl.getId());
		gw.setName(new LocaleString(ZH_CN, ResManager.loadKDString("表格视图", "BillListCDWDesignerPlugin_5", BOS_DESIGNER_PLUGIN)));
		formMeta.getItems().add(gw);

		ListCardViewAp cw = new ListCardViewAp();
		cw.setId("cardview");
		cw.setKey("cardview");
		cw.setParentId(bl.getId());
		cw.setName(new LocaleString(ZH_CN, ResManager.loadKDString("卡片视图", "BillListCDWDesignerPlugin_2", BOS_DESIGNER_PLUGIN)));
		cw.setLayoutStyle(2);
		cw.setAlignContent("flex-start");
		formMeta.getItems().add(cw);

		// 构造轻分析视图
		QingViewAp qw = new QingViewAp();
		qw.setId("qingview");
		qw.setKey("qingview");
		qw.setParentId(bl.getId());
		qw.setName(new LocaleString(ZH_CN, ResManager.loadKDString("轻分析视图", "BillListCDWDesignerPlugin_23", BOS_DESIGNER_PLUGIN)));
		formMeta.getItems().add(qw);

		CardRowPanelAp cwr = new CardRowPanelAp();
		cwr.setId(DBServiceHelper.genStringId());
		cwr.setKey("cardviewrow");
		cwr.setName(new LocaleString(ZH_CN, ResManager.loadKDString("卡片", "BillListCDWDesignerPlugin_3", BOS_DESIGNER_PLUGIN)));
		cwr.setParentId(cw.getId());

		formMeta.getItems().add(cwr);
		formMeta.createIndex(true);

		return formMeta;
	}

	/**
	 * Subclasses can override this to supply a different root list form control.
	 */
	protected ListFormAp createListFormAp() {
		return new ListFormAp();
	}

	/**
	 * 返回当前 列表卡片式布局，过滤面板的效果是否为新面板效果。默认为是，子类需要做不同效果，请复写。
	 */
	protected boolean isNewFilter() {
		return true;
	}

	/**
	 * Appends the fast search, common filter and scheme filter views straight to formMeta's items.
	 * It returns the container without adding it, so the caller decides where the container goes.
	 */
	private FilterContainerAp createFilter(FormMetadata formMeta, String entityId, String name) {
		FilterContainerAp fContainerAp = new FilterContainerAp();
		fContainerAp.setId("_FilterContainer_");
		fContainerAp.setKey("_FilterContainer_");
		fContainerAp.setParentId(formMeta.getId());
		fContainerAp.setName(new LocaleString(ZH_CN, new LocaleString(ZH_CN, String.format(ResManager.loadKDString("%s列表", "BillListCDWDesignerPlugin_22", BOS_DESIGNER_PLUGIN), new Object[] { name }))));
		fContainerAp.setGrow(0);

		FastSearchGridViewAp fastSearchGridViewAp = new FastSearchGridViewAp();
		fastSearchGridViewAp.setId("fastsearchgridview");
		fastSearchGridViewAp.setKey("fastsearchgridview");
		fastSearchGridViewAp.setParentId(fContainerAp.getId());
		fastSearchGridViewAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("快捷搜索视图", "BillListCDWDesignerPlugin_6", BOS_DESIGNER_PLUGIN)));
		formMeta.getItems().add(fastSearchGridViewAp);

		FilterGridViewAp fw = new FilterGridViewAp();
		fw.setId("filtergridview");
		fw.setKey("filtergridview");
		fw.setParentId(fContainerAp.getId());
		fw.setName(new LocaleString(ZH_CN, ResManager.loadKDString("常用过滤视图", "BillListCDWDesignerPlugin_7", BOS_DESIGNER_PLUGIN)));
		fw.setNewFilter(isNewFilter());
		formMeta.getItems().add(fw);

		SchemeFilterViewAp schemeFilterViewAp = new SchemeFilterViewAp();
		schemeFilterViewAp.setId("schemefilterview");
		schemeFilterViewAp.setKey("schemefilterview");
		schemeFilterViewAp.setParentId(fContainerAp.getId());
		schemeFilterViewAp.setName(new LocaleString(ZH_CN, ResManager.loadKDString("方案过滤视图", "BillListCDWDesignerPlugin_8", BOS_DESIGNER_PLUGIN)));
		formMeta.getItems().add(schemeFilterViewAp);

		return fContainerAp;
	}

	/**
	 * Empty by default. It receives the toolbar id before the toolbar is placed in the layout, and
	 * any items it creates must be added to formMeta by the override.
	 */
	protected void createToolbarItems(FormMetadata formMeta, String parentId) {
	}

	private ToolbarAp createToolbar(FormMetadata formMeta) {
		ToolbarAp tb = new ToolbarAp();
		tb.setId("_toolbar_");
		tb.setKey("_toolbar_");
		tb.setParentId(formMeta.getId());
		tb.setName(new LocaleString(ZH_CN, ResManager.loadKDString("列表工具栏", "BillListCDWDesignerPlugin_9", BOS_DESIGNER_PLUGIN)));
		// Calls the item hook while building the toolbar, so the toolbar is always handed to the
		// caller with its items already attached.
		createToolbarItems(formMeta, tb.getId());
		return tb;
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// Only the btnok control, matched without regard to case, sends data back.
		if ("btnok".equalsIgnoreCase(c.getKey()))
			returnData();
	}

	/**
	 * A String result is shown as a tip and keeps the form open, which includes the empty string
	 * returned after failed validation. Any other result, including Boolean false when the
	 * designer has no content, is returned to the parent and the form closes.
	 */
	private void returnData() {

		FormDesigner designer = (FormDesigner) getView().getControl(getDesignerKey());
		Object v = getReturnData(designer, getView().getFormShowParameter().getCustomParams());
		if (v instanceof String) {
			getView().showTipNotification((String) v);
		} else {
			getView().returnDataToParent(v);
			getView().close();
		}
	}

	/**
	 * Serializes the designer's formmeta to JSON. It validates the full content against the
	 * property name and the cached context, then returns itemId, metaType, propertyName and value,
	 * where value is a new map parsed back from the JSON.
	 */
	@Override
	public Object getReturnData(FormDesigner designer, Map<String, Object> parms) {

		if (designer.getContent() == null)
			return Boolean.valueOf(false);

		Map<String, Object> map = (Map<String, Object>) designer.getContent().get(FORM_META);

		String metastr = SerializationUtils.toJsonString(map);
		String propName = (String) parms.get(PROPERTY_NAME);
		if (metastr == null) {
			return "";
		} else {
			ListDesignerValidator listDesignerValidator = new ListDesignerValidator();
			String validate = listDesignerValidator.validate(designer.getContent(), propName, getContext());
			// A non-blank string from the validator is an error message. It is shown here, and the
			// empty string returned keeps returnData from closing the form.
			if (StringUtils.isNotBlank(validate)) {
				this.getView().showErrorNotification(validate);
				return "";
			}

			Map<String, Object> para = new HashMap<String, Object>();
			para.put("itemId", parms.get("itemId"));
			para.put("metaType", parms.get("metaType"));
			para.put("propertyName", parms.get("propertyName"));
			para.put(VALUE, SerializationUtils.fromJsonString(metastr, Map.class));

			return para;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// An editor may return a single map or a list, and only the first list element is used. A
		// null result, or a type that is neither, ends here without calling super.
		Object object = e.getReturnData();
		if (object == null){
			return;
		}
		Map<String, Object> map = null;
		if (object instanceof Map) {
			map = (Map<String, Object>) object;
		} else if (object instanceof List) {
			List<Map<String, Object>> list = (List) object;
			map = list.get(0);
		}
		if (map == null){
			return;
		}
		// 批量设置列表过滤方案，要实时生效。
		if ("BatchSetFilter".equals(map.get(PROPERTY_NAME).toString())) {
			// 返回的是  {mapid:xxxx, formid:bos_list, entityid:xxx, exceptControl:false, 
			// value: [{name: '设备编号',id:'akadk.gpsst', isDefTarget: true,…}]}
			List<Map<String, Object>> value = (List<Map<String, Object>>)map.get("value");
			// 变更一个方案过滤字段，但是不去改动变量
			FormDesigner designer = (FormDesigner) getView().getControl(getDesignerKey());
			// This map carries only the scheme filter view id. It is the removal target and also
			// the parent given to every column created below.
			Map<String, Object> container = new HashMap<>();
			container.put("Id", "schemefilterview");
			designer.removeUIElements(container.get("Id").toString());
			
			// Builds one scheme filter column per returned field that has a value.
			for (Map<String, Object> tmp : value) {

				String name = tmp.get("Name").toString();
				// 而且要过滤掉没有哪个字段没有默认值的。
				if (tmp.get("Value") == null || StringUtils.isEmpty(tmp.get("Value").toString())){
					continue;
				}
				Map<String, Object> newItem = null;
				newItem = new HashMap<>(1);
				newItem.put(TYPE, "SchemeFilterColumnAp");
				// A type map holding only _Type_ makes FormMetadataUtil build a
				// SchemeFilterColumnAp. The field name is then taken from the entry's Id and the
				// display name from its Name.
				ControlAp<?> ctl = FormMetadataUtil.getControlAp("BillListCardViewModel", newItem);
				
				SchemeFilterColumnAp schemeFilterColumnAp  = (SchemeFilterColumnAp)ctl;
				schemeFilterColumnAp.setFieldName(tmp.get("Id").toString());
				
				ctl.setId(DBServiceHelper.genStringId());
				ctl.setParentId("schemefilterview");
				ctl.setName(new LocaleString(name));
				
				designer.createUIElement(FormMetadataUtil.controlApToMap("BillListCardViewModel", ctl), container);
				
				
			}
		}else if ("OperationKey".equals(map.get(PROPERTY_NAME).toString())) {
			//设置operationKey同步更新Operation的名字和key
			List<Map<String, Object>> listContext = this.getContext();
			// The returned operations replace Operations on the first cached context item.
			// getContext parses a new list on each call, so the change is written back to the
			// cache, or later reads would not see it.
			Map<String, Object> map2 = listContext.get(0);
			map2.put("Operations", ((Map)map.get("operations")).get(VALUE));
			
			// 保存一份到缓存
			this.getPageCache().put(PARAM_LISTCONTEXT, SerializationUtils.toJsonString(listContext));
		}
		
		// Runs for every non-null map result, whatever its property name, after the branches
		// above.
		super.closedCallBack(e);

	}

	@Override
	protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
		// Hands each known editor form to its helper. The mobile field editor gets the context
		// under designerContext, and every other form gets it under context.
		if ("ide_listpictureid".equals(showParameter.getFormId())) {
			BillListCDWDesignerUtil.listPictured(this, showParameter);
		} else if ("ide_batchsetfilter".equals(showParameter.getFormId()) || "bos_comparetypeconfig".equals(showParameter.getFormId())) {
			BillListCDWDesignerUtil.batchSetFilterOrCompareTypeConfig(this, showParameter);

		} else if ("ide_clientrules".endsWith(showParameter.getFormId()) || "ide_listclientrules".endsWith(showParameter.getFormId())) {

			BillListCDWDesignerUtil.clientRulesOrListClientRules(this, showParameter);
		}
		else if ("ide_listcolumnconfig".equalsIgnoreCase(showParameter.getFormId()) || "ide_listfieldid".equalsIgnoreCase(showParameter.getFormId())) {
			BillListCDWDesignerUtil.listColumnConfigOrListFieldId(this, e, showParameter);
		} else if ("ide_filterseditnew".equalsIgnoreCase(showParameter.getFormId())) {
			BillListCDWDesignerUtil.filtersEditNew(this, showParameter);
		} else if ("ide_moblistfieldid".equalsIgnoreCase(showParameter.getFormId())) {
			showParameter.setCustomParam("designerContext", getContext());
		} else {
			showParameter.setCustomParam(CONTEXT, getContext());
		}

		// 设置是PC还是移动
		if (this.getPageCache().get("isPC") != null) {
			showParameter.setCustomParam("isPC", Boolean.parseBoolean(this.getPageCache().get("isPC")));
		}
		// 设置当前操作的对象类型
		Object itemParam = e.getParam().get("item");
		if (itemParam != null) {
			Map item = (Map) e.getParam().get("item");
			if (item != null && item.get(TYPE) != null) {
				showParameter.setCustomParam(TYPE, item.get(TYPE));
			}
		}
		super.beforeShowPropertyEdit(e, showParameter);
	}

	/**
	 * Parses the cached JSON into a new list on each call, so changes to the result stay local
	 * unless written back to the cache.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getContext() {
		return SerializationUtils.fromJsonStringToList(this.getPageCache().get(PARAM_LISTCONTEXT), Map.class);
	}
}
