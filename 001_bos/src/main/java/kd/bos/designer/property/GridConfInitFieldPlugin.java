/*
 * Drives a dialog that lists the columns of one entry grid, where the user ticks which columns
 * show at initialization, and hands the unticked ones back to the opening form. afterCreateNewData
 * deserializes the form metadata from the "context" parameter and finds the entry control whose id
 * the property helper reports. It filters that control's columns into a tree of InitGridRow beans
 * and writes the tree into the "entryentity" grid, one row per column, including nested group
 * columns. Saved choices from the "value" parameter untick matching rows. Show-all and hide-all
 * toolbar items set every "checked" cell, and OK returns the unticked rows with the caller's
 * itemId, metaType and propertyName.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.GridFlatPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldContainerAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.util.CollectionUtils;

public class GridConfInitFieldPlugin extends AbstractFormPlugin {

	private static final String CONTEXT = "context";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String VALUE = "value";
	private static final String FIELD_NAME = "fieldname";
	private static final String FIELD_KEY = "fieldkey";
	private static final String CHECKED = "checked";
	private static final String IS_VISIBLE = "isvisible";

	private static final String KEY_BUTTON_ALL_SHOW = "btnallshow";
	private static final String KEY_BUTTON_ALL_HIDE = "btnallhide";
	private static final String KEY_BUTTON_CANCEL = "btncancel";
	private static final String KEY_BUTTON_OK = "btnok";
	private static final String KEY_ADVCON_TOOLBARAP = "advcontoolbarap";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[] { KEY_BUTTON_CANCEL, KEY_BUTTON_OK });
		addItemClickListeners(new String[] { KEY_ADVCON_TOOLBARAP });
	}

	@Override
	@SuppressWarnings("squid:MethodCyclomaticComplexity")
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// The item key is lowercased with the English locale so that it matches the lowercase
		// constants. Any other item falls through, but the view is still refreshed below.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case KEY_BUTTON_ALL_HIDE:
			// 全隐藏
			toggleButton(CHECKED, false);
			break;
		case KEY_BUTTON_ALL_SHOW:
			// 全显示
			toggleButton(CHECKED, true);
			break;
		default:
			break;
		}
		super.itemClick(evt);
		// 刷新视图
		getView().updateView();
	}

	/**
	 * Writes the same value into the given field on every current grid row, including rows for
	 * nested group columns. An empty grid is left unchanged.
	 */
	private void toggleButton(String fieldName, boolean isOpen) {
		int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
		for (int i = 0; i < rowCount; i++) {
			this.getModel().setValue(fieldName, isOpen, i);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
		// This stays an empty list unless the caller passed a List under "value". Each element is
		// read as a map with "fieldkey" and "isvisible" entries, the same shape that
		// returnDataToParent builds.
		List<Map<String, Object>> columValues = new ArrayList<Map<String, Object>>(10);
		Object paramValue = propertyEditHelper.getParamValue(this.getView(), VALUE);
		if (paramValue instanceof List) {
			columValues = (List<Map<String, Object>>) propertyEditHelper.getParamValue(this.getView(), VALUE);
		}
		List<InitGridRow> initGridRows = this.getGridColumn(propertyEditHelper);
		if (CollectionUtils.isNotEmpty(initGridRows)) {
			int rowIndex = 0;
			// Rows are created here only for top-level columns. insertIntoEntry inserts extra rows
			// for group children and returns how many rows it wrote, so rowIndex moves past them.
			// Example: column A is a group with two children and column B is plain, so two rows
			// are created. A's call writes three rows and returns 3, and B is then written at
			// index 3.
			this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, initGridRows.size());
			for (InitGridRow initGridRow : initGridRows) {
				rowIndex += this.insertIntoEntry(initGridRow, rowIndex, columValues);
			}
		}
	}

	/**
	 * Returns the filtered column tree of the top-level EntryAp whose id equals the helper's item
	 * id, stopping at the first match. The result is an empty list when no "context" list was
	 * passed or when no entry control matches.
	 */
	private List<InitGridRow> getGridColumn(PropertyEditHelper propertyEditHelper) {
		List<Map<String, Object>> context = new ArrayList<Map<String, Object>>(10);
		Object paramValue = propertyEditHelper.getParamValue(this.getView(), CONTEXT);
		if (paramValue instanceof List) {
			context = (List<Map<String, Object>>) paramValue;
		}
		if (CollectionUtils.isNotEmpty(context)) {
			FormMetadata formMetadata = FormTreeBuilder.deserialzeFormMetadata(context);
			formMetadata.createIndex();
			List<ControlAp<?>> items = formMetadata.getItems();

			for (ControlAp<?> item : items) {
				if (item instanceof EntryAp) {
					ContainerAp entryAp = (ContainerAp) item;
					List<ControlAp<?>> gridItems = entryAp.getItems();
					String itemId = propertyEditHelper.getItemId(getView());
					if (StringUtils.equals(itemId, item.getId())) {
						// This mutates the entry control's own item list. The sequence column,
						// hidden and invisible controls and flat panels are gone before
						// buildGridRows walks the list.
						removeInvisibleItem(gridItems);
						return buildGridRows(gridItems, itemId);
					}
				}
			}
		}

		return new ArrayList<>();
	}

	/**
	 * Keeps only fields, field groups, field containers and operation columns whose parent id is
	 * entryApId, that are neither hidden nor invisible, and whose visibility setting contains
	 * "init". A field group recurses with its own id as the parent, so its child columns become
	 * that row's children.
	 */
	private List<InitGridRow> buildGridRows(List<ControlAp<?>> items, String entryApId) {
		List<InitGridRow> currentFields = new ArrayList<>(items.size());
		for (ControlAp<?> ctlAp : items) {
			if (!(ctlAp instanceof EntryFieldAp || ctlAp instanceof EntryFieldGroupAp
					|| ctlAp instanceof EntryFieldContainerAp || ctlAp instanceof OperationColumnAp)
					|| !Objects.equals(entryApId, ctlAp.getParentId()) || ctlAp.isHidden() || ctlAp.isInvisible()) {
				continue;
			}
			if (!ctlAp.getVisible().contains("init")) { // 初始化没有包含该字段，不在配置界面展示
				continue;
			}
			LocaleString name = ctlAp.getName();
			String key = ctlAp.getKey();
			InitGridRow bean = new InitGridRow(name, key);

			// 设置分录下分组列的子列
			if (ctlAp instanceof EntryFieldGroupAp) {
				EntryFieldGroupAp fieldGroupAp = (EntryFieldGroupAp) ctlAp;
				bean.setChildren(buildGridRows(fieldGroupAp.getItems(), ctlAp.getId()));
			}
			currentFields.add(bean);
		}
		return currentFields;
	}

	@SuppressWarnings("squid:S2629")
	private int insertIntoEntry(InitGridRow initGridRow, int rowIndex, List<Map<String, Object>> columValues) {
		int insertRows = 1;
		this.getModel().setValue(FIELD_NAME, initGridRow.getFieldName(), rowIndex);
		this.getModel().setValue(FIELD_KEY, initGridRow.getFieldKey(), rowIndex);
		if (CollectionUtils.isNotEmpty(columValues)) {
			for (Map<String, Object> columValue : columValues) {
				String key = initGridRow.getFieldKey();
				if (StringUtils.equals(key, String.valueOf(columValue.get(FIELD_KEY)))) {
					// A row is unticked only when a map with the same "fieldkey" holds the String
					// "false". The loop never ticks a row back, so any one such map is enough.
					if ("false".equals(columValue.get(IS_VISIBLE))) {
						initGridRow.setVisible(Boolean.FALSE);
					}
				}
			}
		}
		this.getModel().setValue(CHECKED,
				Boolean.valueOf(initGridRow.isVisible()), rowIndex);
		List<InitGridRow> childrenList = initGridRow.getChildren();
		if (CollectionUtils.isEmpty(childrenList)) {
			return insertRows;
		}
		for (InitGridRow item : childrenList) {
			int insertEntryRow = this.getModel().insertEntryRow(ENTRY_ENTITY, rowIndex);
			insertRows += this.insertIntoEntry(item, insertEntryRow, columValues);
		}
		return insertRows;
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (KEY_BUTTON_OK.equalsIgnoreCase(key)) {
			returnDataToParent();
		} else if (KEY_BUTTON_CANCEL.equals(key)) {
			this.getView().close();
		}
	}

	/**
	 * Returns only unticked rows: a row whose "checked" string is null or parses as true is
	 * skipped. Each remaining row becomes a map with its "fieldkey" and with "isvisible" set to
	 * that string, for example "false". With an empty grid the dialog closes without returning
	 * anything.
	 */
	private void returnDataToParent() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
		List<Map<String, Object>> value = new ArrayList<>(10);
		Map<String, Object> para = new HashMap<String, Object>(16);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (CollectionUtils.isEmpty(entryEntity)) {
			this.getView().close();
			return;
		}
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			for (DynamicObject dynamicObject : entryEntity) {
				String checked = dynamicObject.getString(CHECKED);
				if (checked == null || Boolean.parseBoolean(checked)) {
					continue;
				}
				Map<String, Object> map = new HashMap<String, Object>(3);
				map.put(FIELD_KEY, dynamicObject.getString(FIELD_KEY));
				map.put(IS_VISIBLE, checked);
				value.add(map);
			}
		}
		para.put(VALUE, value);
		// The caller's itemId, metaType and propertyName are copied unchanged from the custom
		// parameters into the returned map.
		para.put("itemId", customParams.get("itemId"));
		para.put("metaType", customParams.get("metaType"));
		para.put("propertyName", customParams.get("propertyName"));
		this.getView().returnDataToParent(para);
		this.getView().close();
	}

	/**
	 * Removes, in place, the "fseq" column, hidden and invisible controls, and GridFlatPanelAp
	 * items. A null or empty list is left untouched.
	 */
	private void removeInvisibleItem(List<ControlAp<?>> gridItems) {
		if (CollectionUtils.isNotEmpty(gridItems)) {
			Iterator<ControlAp<?>> iterator = gridItems.iterator();
			while (iterator.hasNext()) {
				ControlAp<?> controlAp = iterator.next();
				String key = controlAp.getKey();
				if ("fseq".equals(key) || controlAp.isInvisible() || controlAp.isHidden()
						|| controlAp instanceof GridFlatPanelAp) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Tree node for one grid row: the localized column name, the key, the tick state, and child
	 * rows for group columns. The tick state is true until a saved "false" choice clears it.
	 */
	private static class InitGridRow {
		private LocaleString fieldName;
		private String fieldKey;
		private boolean isVisible = true;
		private List<InitGridRow> children = new ArrayList<>();

		public InitGridRow(LocaleString fieldName, String fieldKey) {
			super();
			this.fieldName = fieldName;
			this.fieldKey = fieldKey;
		}

		public List<InitGridRow> getChildren() {
			return this.children;
		}

		public void setChildren(List<InitGridRow> children) {
			this.children = children;
		}

		public LocaleString getFieldName() {
			return this.fieldName;
		}

		public String getFieldKey() {
			return this.fieldKey;
		}

		public boolean isVisible() {
			return isVisible;
		}

		public void setVisible(boolean visible) {
			this.isVisible = visible;
		}
	}

}
