/*
 * Lets a form designer edit the tab layout of the form being designed: whether it is enabled, the
 * split position, and an ordered list of collapsible panels with optional groups.
 * afterCreateNewData rebuilds form metadata from the designer view and fills the entry grid,
 * either from the saved TabLayout or by scanning for visible collapsible panels. resetPanels
 * repeats that scan on demand and restores defaults. On OK, closeAndReturnData validates the split
 * position and non-empty rows, then returns a TabLayout-typed value map to the parent view. Row
 * order in the grid becomes each item's Order, so the grid itself holds the layout state between
 * these calls.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.TabLayout;
import kd.bos.metadata.TabLayoutItem;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;

/**
 * <p>
 * 页签布局插件
 * </P>
 */
public class TabLayoutPlugin extends AbstractFormPlugin {

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	private static final String ENTRY_ENTITY = "entryentity";
	/**
	 * 名称
	 */
	private static final String TXT_NAME = "txtname";
	/**
	 * 标识
	 */
	private static final String TXT_KEY = "txtkey";
	/**
	 * 分组
	 */
	private static final String CMB_GROUP = "cmbgroup";
	/**
	 * 关闭按钮
	 */
	private static final String BTN_OK = "btnok";
	/**
	 * 重置按钮
	 */
	private static final String LBL_RESET = "lblreset";

	private static final String ENABLE_CFG = "enablecfg";

	private static final String SPLIT_POS = "splitpos";

	private static final String _TAB_LAYOUT = "TabLayout";

	private static final String _ENABLED = "Enabled";

	private static final String _SPLIT_POS = "SplitPos";

	private static final String _PanelKey = "PanelKey";
	private static final String _Order = "Order";
	private static final String _Group = "Group";

	private static final String _TabLayoutItems = "TabLayoutItems";

	private static final String ITEM_ID = "itemId";

	private static final String META_TYPE = "metaType";

	private static final String PROPERTY_NAME = "propertyName";

	private static final String _TYPE_ = "_Type_";

	private static final String VALUE = "value";

	private static final String ALIAS = "alias";

	private static final String _40 = "40%";

	private static final String BLANK = "";

	/**
	 * A group of -1 means "no group"; it is shown as an empty combo value and written back as -1
	 * when the combo is blank.
	 */
	private static final int GROUP_NONE = -1;
	private static final String STR_FALSE = "false";
	private static final String STR_TRUE = "true";

	@Override
	public void initialize() {
		// Sets two page-cache flags under framework-defined keys during initialize, so they are in
		// place before any data is created.
		getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", STR_FALSE);
		getView().getPageCache().put("BOS.setRowDataByNumberDisable", STR_TRUE);
	}

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(BTN_OK, LBL_RESET);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		PropertyEditHelper helper = new PropertyEditHelper();
		List<Map<String, Object>> formItems = helper.getFormMeta(getView());
		FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(formItems);
		formMetadata.createIndex(true);
		FormAp formAp = formMetadata.getRootAp();
		TabLayout tabLayout = formAp.getTabLayout();
		if (tabLayout != null) {
			this.getModel().setValue(ENABLE_CFG, tabLayout.isEnabled());
			this.getModel().setValue(SPLIT_POS, tabLayout.getSplitPos());
			List<TabLayoutItem> tabLayoutItems = tabLayout.getTabLayoutItems();
			// Ungrouped items sort with key 2 and ties break on Order. Example: (group -1, order
			// 0), (group 1, order 5), (group 0, order 3) end up as group 0, group 1, ungrouped.
			tabLayoutItems.sort(
					Comparator.comparingInt((TabLayoutItem item) -> item.getGroup() != GROUP_NONE ? item.getGroup() : 2).thenComparingInt(TabLayoutItem::getOrder));
			if (!tabLayoutItems.isEmpty()) {
				String parentId = null;
				for (TabLayoutItem tabLayoutItem : tabLayoutItems) {
					// Matches on panel key, because the layout stores only keys; a null result
					// means the panel no longer exists in the form.
					ControlAp<?> controlAp = this.getControlAp(formMetadata, tabLayoutItem.getPanelKey());
					// A row is created even when the panel is missing, so stale keys stay visible
					// and editable rather than silently dropped.
					int row = getModel().createNewEntryRow(ENTRY_ENTITY);
					if (controlAp != null) {
						// parentId records the first resolved panel's parent. It becomes "" once
						// panels with different parents appear, and stays null if no panel
						// resolved.
						if (parentId == null) {
							parentId = controlAp.getParentId();
						} else if(!"".equals(parentId) && !parentId.equals(controlAp.getParentId())) {
								// 非同父级
								parentId = "";
						}
						getModel().setValue(TXT_NAME, controlAp.getName().getLocaleValue(), row);
					} else {
						// 找不到对应控件时展示页签标识
						getModel().setValue(TXT_NAME, tabLayoutItem.getPanelKey(), row);
					}
					getModel().setValue(TXT_KEY, tabLayoutItem.getPanelKey(), row);
					getModel().setValue(CMB_GROUP, tabLayoutItem.getGroup() == GROUP_NONE ? null : tabLayoutItem.getGroup(), row);
				}
				// 把同级可收缩的补上
				if (StringUtils.isNotBlank(parentId)) {
					ControlAp<?> parent = formMetadata.getItem(parentId);
					if (parent instanceof ContainerAp) {
						for (ControlAp<?> controlAp : ((ContainerAp<?>) parent).getItems()) {
							// A sibling is added only if it is collapsible and not already listed;
							// hidden or invisible ones are skipped, as in getCollapPanel.
							if (tabLayoutItems.stream().noneMatch(tabLayoutItem -> StringUtils.equals(controlAp.getKey(), tabLayoutItem.getPanelKey())) && isCollapsible(controlAp)) {
								if (controlAp.isHidden() || controlAp.isInvisible()) {
									continue;
								}
								int row = getModel().createNewEntryRow(ENTRY_ENTITY);
								getModel().setValue(TXT_NAME, controlAp.getName().getLocaleValue(), row);
								getModel().setValue(TXT_KEY, controlAp.getKey(), row);
								getModel().setValue(CMB_GROUP, null, row);
							}
						}
					}
				}
			}
		} else {
			// With no saved layout, the panels are grouped by parent id. HashMap iteration means
			// the order of the parent groups is not fixed.
			Map<String, List<ControlAp<?>>> collapPanelMap = new HashMap<>();
			List<ControlAp<?>> items = formAp.getItems();
			if (!items.isEmpty()) {
				this.getCollapPanel(items, collapPanelMap);
			}
			for (Map.Entry<String, List<ControlAp<?>>> entry : collapPanelMap.entrySet()) {
				for (int i = 0; i < entry.getValue().size(); i++) {
					int row = getModel().createNewEntryRow(ENTRY_ENTITY);
					ControlAp<?> controlAp = entry.getValue().get(i);
					getModel().setValue(TXT_NAME, controlAp.getName().getLocaleValue(), row);
					getModel().setValue(TXT_KEY, controlAp.getKey(), row);
				}
			}
		}
	}

	/**
	 * Walks the control tree level by level. It collects the visible collapsible panels of the
	 * current level into map by parent id, and gathers all children of containers for the next
	 * level. It descends only when nothing was found so far, so the result is the shallowest level
	 * that has any collapsible panel.
	 */
	private void getCollapPanel(List<ControlAp<?>> items, Map<String, List<ControlAp<?>>> map) {
		List<ControlAp<?>> controlAps = new ArrayList<>();
		for (ControlAp<?> controlAp : items) {
			if (isCollapsible(controlAp)) {
				if (controlAp.isHidden() || controlAp.isInvisible()) {
					continue;
				}
				String parentId = controlAp.getParentId();
				List<ControlAp<?>> siblings = map.get(parentId);
				if (siblings == null) {
					siblings = new ArrayList<>();
				}
				siblings.add(controlAp);
				map.put(parentId, siblings);
			}
			if (controlAp instanceof ContainerAp) {
				List<ControlAp<?>> childItems = ((ContainerAp<?>) controlAp).getItems();
				if (!childItems.isEmpty()) {
					controlAps.addAll(childItems);
				}
			}
		}
		// Recursion stops as soon as any level yields a panel, or when no containers remain below.
		if (!controlAps.isEmpty() && map.isEmpty()) {
			getCollapPanel(controlAps, map);
		}
	}

	/**
	 * A panel counts only if it is a flex, fieldset or advanced container panel, or an attachment
	 * panel, and its own collapsible flag is set.
	 */
	private boolean isCollapsible(ControlAp<?> controlAp) {
		if ((controlAp instanceof FlexPanelAp || controlAp instanceof FieldsetPanelAp
				|| controlAp instanceof AdvConAp) && ((ContainerAp<?>) controlAp).isCollapsible()) {
			return true;
		}
		if (controlAp instanceof AttachmentPanelAp && ((AttachmentPanelAp) controlAp).isCollapsible()) {
			return true;
		}
		return false;
	}

	private ControlAp<?> getControlAp(FormMetadata formMetadata, String panelKey) {
		// A linear scan over the indexed metadata items that returns the first item whose key
		// equals panelKey.
		for (ControlAp<?> item : formMetadata.getItems()) {
			if (item.getKey().equals(panelKey)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public void click(EventObject evt) {
		Control ctl = (Control) evt.getSource();
		if (BTN_OK.equals(ctl.getKey())) {
			closeAndReturnData();
		}
		if (LBL_RESET.equals(ctl.getKey())) {
			resetPanels();
		}
	}

	private void closeAndReturnData() {
		Map<String, Object> para = new HashMap<>(16);
		// Echoes itemId, metaType and propertyName from the show parameters, so the parent can
		// tell which property this value belongs to.
		para.put(ITEM_ID, getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
		para.put(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		para.put(PROPERTY_NAME, getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
		Map<String, Object> value = new HashMap<>();
		value.put(_TYPE_, _TAB_LAYOUT);
		Object enablecfg = this.getModel().getValue(ENABLE_CFG);
		value.put(_ENABLED, enablecfg);
		Object splitPos = this.getModel().getValue(SPLIT_POS);
		//校验格式
		String splitPosStr = StringUtils.isBlank(splitPos) ? _40 : String.valueOf(splitPos);
		if(StringUtils.isBlank(splitPos) || !isValidNumber(splitPosStr)) {
			getView().showTipNotification(ResManager.loadKDString("分割位置取值范围1~2000px或1~100%。",
					"TabLayoutPlugin_0",
					BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}
		value.put(_SPLIT_POS, splitPosStr);
		List<Map<String, Object>> list = new ArrayList<>();
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRY_ENTITY);

		if(dynamicObjects.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("页签数据不能为空。",
					"TabLayoutPlugin_1",
					BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}

		// Order is the row position at the moment of closing, so moving rows in the grid changes
		// the saved order.
		int index = 0;
		for (DynamicObject dynamicObject : dynamicObjects) {
			Map<String, Object> itemMap = new HashMap<>();
			itemMap.put(_PanelKey, dynamicObject.getString(TXT_KEY));
			itemMap.put(_Order, index);
			Object grpObj = dynamicObject.get(CMB_GROUP);
			// A blank group combo maps back to GROUP_NONE; any other value is passed through
			// unchanged.
			itemMap.put(_Group, StringUtils.isBlank(grpObj) ? GROUP_NONE : grpObj);
			list.add(itemMap);
			index++;
		}
		value.put(_TabLayoutItems, list);
		para.put(VALUE, value);
		para.put(ALIAS, BLANK);
		// The data is returned before close, so the parent receives it in its close handling.
		getView().returnDataToParent(para);
		getView().close();
	}

	private void resetPanels() {
		PropertyEditHelper helper = new PropertyEditHelper();
		List<Map<String, Object>> formItems = helper.getFormMeta(getView());
		FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(formItems);
		formMetadata.createIndex(true);
		FormAp formAp = formMetadata.getRootAp();
		Map<String, List<ControlAp<?>>> collapPanelMap = new HashMap<>();
		this.getCollapPanel(formAp.getItems(), collapPanelMap);
		// Existing rows are cleared first, so reset replaces the list instead of appending to it.
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		for (Map.Entry<String, List<ControlAp<?>>> entry : collapPanelMap.entrySet()) {
			for (int i = 0; i < entry.getValue().size(); i++) {
				int row = getModel().createNewEntryRow(ENTRY_ENTITY);
				ControlAp<?> controlAp = entry.getValue().get(i);
				getModel().setValue(TXT_NAME, controlAp.getName().getLocaleValue(), row);
				getModel().setValue(TXT_KEY, controlAp.getKey(), row);
			}
		}
		// Restores the defaults: a 40% split and the layout disabled.
		this.getModel().setValue(SPLIT_POS, _40);
		this.getModel().setValue(ENABLE_CFG, Boolean.FALSE);
	}

	/**
	 * 校验数值格式和范围
	 */
	private static boolean isValidNumber(String text) {
		// Group 1 may be empty, so an input such as "%" matches but then fails parseInt. Examples:
		// "40%" gives 40 ≤ 100, true; "2500px" is over 2000, false; "0px" is false; a number that
		// overflows int throws and returns false.
		Pattern pattern = Pattern.compile("^([\\d]*)(%|px)$");
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			int number;
			try {
				number = Integer.parseInt(matcher.group(1));
			} catch (NumberFormatException ex) {
				// 数字为空或超出范围
				return false;
			}
			if(number <= 0) {
				return false;
			}
			String suffix = matcher.group(2);
			if(StringUtils.isBlank(suffix)) {
				return false;
			}
			if(StringUtils.equals(suffix, "%")) {
				return number <= 100;
			}
			if(StringUtils.equals(suffix, "px")) {
				return number <= 2000;
			}
		}
		return false;
	}
}
