/*
 * Edits a list of dropdown menu items (id, key, title, operation key, lock, visible) received in
 * the "value" custom parameter. It opens a modal operation selector to fill a row's operation key,
 * validates the rows, and returns them serialized to the parent view. returnData checks each key
 * against the keys of the other form items' DropdownItems, taken from the second element of the
 * "context" parameter, and against rows already accepted. A selection from the operation form
 * comes back through closedCallBack, tagged "selectOperation", and is written to the grid's
 * focused row.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.util.StringUtils;

public class TabPageOperationPlugin  extends AbstractFormPlugin implements ClickListener {

	private static final String F_OPERATION_KEY = "foperationkey";

	private static final String VALUE = "value";

	private static final String CONTEXT = "context";

	private static final String ITEM_ID = "itemId";

	private String entryKey = "entryentity";

	@Override
	public void initialize() {
		this.addClickListeners(new String[] { "btnok" });
		TextEdit opSelect = (TextEdit)this.getControl(F_OPERATION_KEY);
		opSelect.addButtonClickListener(this);
		this.addItemClickListeners(new String[] { "advcontoolbarap" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object value = formShowParameter.getCustomParams().get(VALUE);
		// Any non-List value is treated as empty, so the grid starts with no rows.
		List<Map<String, Object>> items = (List) (value instanceof List ? (List)value : new ArrayList());
		if (items != null && items.size() > 0) {
			IDataModel model = this.getModel();
			// The batch call returns the new row indexes, and i walks them in step with items.
			int[] rowIndexs = model.batchCreateNewEntryRow(this.entryKey, items.size());
			int i = 0;
			for (Map<String, Object> item : items) {
				model.setValue("fid", item.get("Id"), rowIndexs[i]);
				model.setValue("fkey", item.get("Key"), rowIndexs[i]);
				model.setValue(F_OPERATION_KEY, item.get("OperationKey"), rowIndexs[i]);
				model.setValue("ftitle", item.get("Title"), rowIndexs[i]);
				model.setValue("lock", item.get("Lock"), rowIndexs[i]);
				model.setValue("visible", item.get("Visible"), rowIndexs[i]);
				i++;
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		// The key is lowercased with a fixed locale, so the comparison with the lowercase
		// constants does not depend on the user's locale.
		String key = ((Control)evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
		switch (key) {
			case F_OPERATION_KEY:
				this.showOperationSelector(evt);
				break;
			case "btnok":
				this.returnData();
			default:
				break;
		}
	}

	private void showOperationSelector(EventObject evt) {
		List<Object> context = (List)this.getView().getFormShowParameter().getCustomParam(CONTEXT);
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("ide_operationselect");
		parameter.setCustomParam(CONTEXT, context);
		// Forwards the context and designer identifiers, so the selector can list operations of
		// the entity being designed.
		parameter.setCustomParam("fromProFormDesigner", this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
		parameter.setCustomParam("designerEntityId", this.getView().getFormShowParameter().getCustomParam("designerEntityId"));
		parameter.setCustomParam("lastEntityVersion", this.getView().getFormShowParameter().getCustomParam("lastEntityVersion"));
		parameter.setCloseCallBack(new CloseCallBack(this, "selectOperation"));
		parameter.setCustomParam("designerPageId", this.getView().getFormShowParameter().getCustomParam("designerPageId"));
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Null return data means the selector was closed without a choice, so the grid is left
		// unchanged.
		if (evt.getReturnData() == null) {
			return;
		}
		String actionId = evt.getActionId();
		if ("selectOperation".equalsIgnoreCase(actionId)) {
			Object retData = evt.getReturnData();
			AbstractGrid grid = (AbstractGrid)this.getView().getControl(this.entryKey);
			// The result goes to the focused row, which is the row whose button or toolbar item
			// opened the selector.
			int rowKey = grid.getEntryState().getFocusRow();
			// The selector may return a single map or a list of maps; for a list, only the first
			// entry's "value" is used.
			if (retData instanceof Map) {
				this.getModel().setValue(F_OPERATION_KEY, (String)((Map)retData).get(VALUE), rowKey);
			} else {
				this.getModel().setValue(F_OPERATION_KEY, ((Map)((List)retData).get(0)).get(VALUE), rowKey);
			}
		}
	}

	private void returnData() {
		Set<String> allItems = new HashSet(16);
		String itemId = (String)this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID);
		List<Object> context = (List)this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
		// The second context element holds the form's items. Keys of every other item's
		// DropdownItems are preloaded, but the item being edited (itemId) is excluded so its own
		// old keys don't collide.
		if (context.size() >= 2 && context.get(1) instanceof List) {
			List<Map<String, Object>> formItems = (List)context.get(1);
			formItems.forEach((formItem) -> {
				List<Map<String, Object>> dropdownItems = (List)formItem.get("DropdownItems");
				if (dropdownItems != null && !dropdownItems.isEmpty() && !itemId.equals(formItem.get("Id"))) {
					dropdownItems.forEach((item) -> {
						if (item.containsKey("Key")) {
							allItems.add((String)item.get("Key"));
						}

					});
				}
			});
		}
		List<DropdownItem> currItems = new ArrayList(10);
		IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount(this.entryKey);
		for(int i = 0; i < rowCount; ++i) {
			String key = (String)model.getValue("fkey", i);
			String title = (String)model.getValue("ftitle", i);
			String opkey = (String)model.getValue(F_OPERATION_KEY, i);
			String lock = (String)model.getValue("lock", i);
			String visible = (String)model.getValue("visible", i);
			// A null visible value is turned into "" before the DropdownItem is built.
			if (visible == null){
				visible = "";
			}
			String id = (String)model.getValue("fid", i);
			// Both key and title are required. The first row that fails either rule, or duplicates
			// a key, aborts with a 1-based row number. Example: row index 2 is reported as row 3.
			if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(title)) {
				List<Object> icon = null;
				DropdownItem item = new DropdownItem(key, title, icon, opkey, null,lock,visible);
				if (allItems.contains(item.getKey())) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("第%s行，Key已存在，请修改后再试。", "TabPageOperationPlugin_1", "bos-designer-plugin", new Object[0]),
									i + 1));
					return;
				}

				item.setId(id);
				// Adding each accepted key makes later rows with the same key fail as duplicates
				// too.
				allItems.add(item.getKey());
				currItems.add(item);
			} else {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("第%s行，存在空数据，请填写。", "TabPageOperationPlugin_0", "bos-designer-plugin", new Object[0]), i + 1));
				return;
			}
		}

		DropdownMenuJsonSerializer dropdownJson = new DropdownMenuJsonSerializer();
		dropdownJson.setItems(currItems);
		List<IDataEntityType> entityTypes = new ArrayList();
		entityTypes.add(OrmUtils.getDataEntityType(DropdownMenuJsonSerializer.class));
		// The binder is given the wrapper type, so the serializer can map its Items collection of
		// DropdownItem into plain maps.
		DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, entityTypes));
		Map<String, Object> mapCombo = serializer.serializeToMap(dropdownJson, null);
		Map<String, Object> para = new HashMap();
		para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
		para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
		para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
		// The serialized "Items" list is sent when present; otherwise the DropdownItem objects
		// themselves are returned.
		para.put(VALUE, mapCombo.containsKey("Items") ? mapCombo.get("Items") : currItems);
		this.getView().returnDataToParent(para);
		this.getView().close();
	}


	/**
	 * Wrapper whose only role is to give the ORM serializer a typed "Items" collection to
	 * serialize.
	 */
	public static class DropdownMenuJsonSerializer {
		private List<DropdownItem> items = new ArrayList();

		public DropdownMenuJsonSerializer() {
		}

		/**
		 * Declares the element type so the serializer knows how to write each list entry.
		 */
		@CollectionPropertyAttribute(
				collectionItemPropertyType = DropdownItem.class
		)
		public List<DropdownItem> getItems() {
			return this.items;
		}

		public void setItems(List<DropdownItem> items) {
			this.items = items;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
			case F_OPERATION_KEY:
				this.showOperationSelector(evt);
			default:
		}
	}
}
