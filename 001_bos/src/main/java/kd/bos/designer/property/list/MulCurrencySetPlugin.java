/*
 * Builds the multi-currency settings dialog for a bill list. It reads the list and entity metadata
 * passed in the "context" parameter and collects the decimal columns under the list's grid view.
 * It keeps only the columns bound to amount fields and fills one entry row per column with its
 * key, display name, owning entity and a checked flag. Choices saved earlier arrive in the "value"
 * custom parameter and set those flags. On confirm, returnData turns the rows back into a
 * MulCurrencyFields map and returns it to the parent with the identifiers the dialog was opened
 * with.
 */
package kd.bos.designer.property.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.property.AbstractPropertyPlugin;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.DecimalListColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.list.MergeListColumnAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class MulCurrencySetPlugin extends AbstractPropertyPlugin {
	/**
	 * Keys of the entry entity and custom parameters exchanged with the opening property editor;
	 * the reads in createEntryEntity and getReturnPara and the map built for returnData must use
	 * the names the caller sends and expects back.
	 */
	private static final String GRIDVIEW = "gridview";
	private static final String CONTEXT = "context";
	private static final String ENTRYENTITY = "entryEntity";
	private static final String ITEM_ID = "itemId";
	private static final String META_TYPE = "metaType";
	private static final String PROPERTY_NAME = "propertyName";
	private static final String VALUE = "value";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		PropertyEditHelper helper = new PropertyEditHelper();

		List<ControlAp<?>> billListColumnAps = getBillListColumnAp(helper);

		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) helper.getParamValue(getView(),
				CONTEXT);
		// The first element of the first context list carries the bound entity id; runtime
		// metadata is tried first, and the designer's serialized entity meta is used only when
		// that read returns null.
		Object entityId = (context.get(0).get(0)).get("EntityId");
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta((String) entityId,
				MetaCategory.Entity);
		if (entityMetadata == null) {
			entityMetadata = FormTreeBuilder.deserializeEntityMetadata(helper.getEntityMeta(getView()));
		}
		List<ControlAp<?>> controlAps = filterField(billListColumnAps, entityMetadata);
		createEntryEntity(controlAps, entityMetadata);
	}

	private void createEntryEntity(List<ControlAp<?>> controlAps, EntityMetadata entityMetadata) {

		if (controlAps.isEmpty()) {
			return;
		}
		// Rows are created up front and filled by index i below, so their count must equal the
		// number of DecimalListColumnAp items, which holds because filterField only ever adds that
		// type.
		this.getModel().batchCreateNewEntryRow(ENTRYENTITY, controlAps.size());
		Map<String, Boolean> fieldNamesMap = new HashMap<>(16);
		if (this.getView().getFormShowParameter().getCustomParams().get(VALUE) != null) {
			Map<String, Object> valueMap = (Map<String, Object>) this.getView().getFormShowParameter()
					.getCustomParams().get(VALUE);
			List<Map<String, Object>> mulCurrencyFields = (List<Map<String, Object>>) valueMap
					.get("MulCurrencyFields");
			if (mulCurrencyFields != null) {
				// Maps field key to enabled flag from the saved setting; an entry without Enabled
				// counts as enabled, and a repeated FieldName keeps its last value.
				for (Map<String, Object> mulCurrencyField : mulCurrencyFields) {
					fieldNamesMap.put(mulCurrencyField.get("FieldName").toString(),
							mulCurrencyField.get("Enabled") != null
									? Boolean.parseBoolean(mulCurrencyField.get("Enabled").toString())
									: true);
				}
			}

		}
		int i = 0;
		for (ControlAp<?> ControlAp : controlAps) {
			if (ControlAp instanceof DecimalListColumnAp) {
				Field<?> field = entityMetadata.getFieldByKey(((DecimalListColumnAp) ControlAp).getListFieldId());
				this.getModel().setValue("fieldkey", field.getKey(), i);
				this.getModel().setValue("fieldname", String.format("%s(%s)", field.getName(), field.getKey()), i);
				// Fields with no parent, or whose parent is the bill entity itself, are shown
				// under the localized header label; fields in an entry show that entry's name.
				this.getModel().setValue("entityname",
						StringUtil.isBlank(field.getParentId()) ? ResManager.loadKDString("表头", "MulCurrencySetPlugin_0",
								"bos-designer-plugin", new Object[0])
								: entityMetadata.getItemById(field.getParentId()) instanceof BillEntity
										? ResManager.loadKDString("表头", "MulCurrencySetPlugin_0", "bos-designer-plugin",
												new Object[0])
										: entityMetadata.getItemById(field.getParentId()).getName(),
						i);
				Boolean checkedObj = fieldNamesMap.get(field.getKey());
				// A column with no saved entry defaults to checked: saved [{FieldName: amt1,
				// Enabled: false}] gives amt1 unchecked and any other amount column checked.
				boolean checked = fieldNamesMap.isEmpty() ? true : checkedObj == null ? true : checkedObj.booleanValue();
				this.getModel().setValue("checked", checked, i);
				i++;
			}

		}

	}

	/**
	 * Deserializes the list metadata from the second context element and finds the bill list
	 * control named by the first element's Id. It then returns every item whose parent is that
	 * control's grid view; if several grid views are children, the last one found wins. A null
	 * context yields an empty list.
	 */
	private List<ControlAp<?>> getBillListColumnAp(PropertyEditHelper helper) {
		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) helper.getParamValue(getView(),
				CONTEXT);
		List<ControlAp<?>> billListColumnAp = new ArrayList<>();
		if (context != null) {
			FormMetadata listMetadata = FormTreeBuilder.deserialzeFormMetadata(context.get(1));
			listMetadata.createIndex();
			List<Map<String, Object>> billlistapitem = context.get(0);

			BillListAp billListAp = (BillListAp) listMetadata.getItem(billlistapitem.get(0).get("Id").toString());
			String gridviewId = null;
			for (ControlAp<?> item : billListAp.getItems()) {
				if (item instanceof ListGridViewAp) {
					gridviewId = item.getId();
				}

			}
			for (ControlAp<?> item : listMetadata.getItems()) {
				if (item.getParentId().equals(gridviewId))
					billListColumnAp.add(item);
			}

		}

		return billListColumnAp;
	}

	/**
	 * Flattens merged and grouped columns recursively and keeps decimal columns bound to an
	 * AmountField; a field seen again replaces the earlier column, so each field appears once, at
	 * the position of its last occurrence.
	 */
	private List<ControlAp<?>> filterField(List<ControlAp<?>> billListColumnAps, EntityMetadata entityMetadata) {
		List<ControlAp<?>> amountFields = new ArrayList<>();
		for (ControlAp<?> ControlAp : billListColumnAps) {
			if (ControlAp instanceof MergeListColumnAp || ControlAp instanceof ListColumnGroupAp)
				traverseGetSubControlAp(ControlAp, amountFields);
			else if (ControlAp instanceof DecimalListColumnAp) {
				if (entityMetadata.getFieldByKey(
						((DecimalListColumnAp) ControlAp).getListFieldId()) instanceof AmountField) {
					amountFields.removeIf(item -> ((ListColumnAp) ControlAp).getListFieldId()
							.equals(((ListColumnAp) item).getListFieldId()));
					
					amountFields.add(ControlAp);
				}
			}

		}
		// Nested columns are added by traverseGetSubControlAp without the amount check, so this
		// pass drops any whose field is not an AmountField.
		amountFields.removeIf(item -> !(entityMetadata
				.getFieldByKey(((ListColumnAp) item).getListFieldId()) instanceof AmountField));
		return amountFields;
	}

	/**
	 * Recursive walk into container columns that collects every decimal column with the same
	 * replace-by-field-id rule as filterField; other leaf columns are ignored.
	 */
	@SuppressWarnings("unchecked")
	private void traverseGetSubControlAp(ControlAp<?> ap, List<ControlAp<?>> canSortField) {

		List<ControlAp<?>> subControlAps = ((ContainerAp<ControlAp<?>>) ap).getItems();
		for (ControlAp<?> subControlAp : subControlAps) {
			if (subControlAp instanceof MergeListColumnAp || subControlAp instanceof ListColumnGroupAp)
				traverseGetSubControlAp(subControlAp, canSortField);
			else if (subControlAp instanceof DecimalListColumnAp) {
				canSortField.removeIf(item -> ((ListColumnAp) subControlAp).getListFieldId()
						.equals(((ListColumnAp) item).getListFieldId()));
				canSortField.add(subControlAp);
			}

		}
	}

	/**
	 * Writes the entry rows, in display order, into the MulCurrencyFields shape that
	 * createEntryEntity reads back, with _Type_ markers on the outer map and on each item.
	 */
	private Map<String, Object> createSummaryFieldIds() {
		Map<String, Object> valueMap = new HashMap<>(16);
		valueMap.put("_Type_", "MulCurrencyFields");
		List<Map<String, Object>> summaryFieldIdList = new ArrayList<>(10);
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			Map<String, Object> subValueMap = new HashMap<>(16);
			subValueMap.put("_Type_", "MulCurrencyField");
			subValueMap.put("FieldName", dynamicObject.get("fieldkey"));
			subValueMap.put("Enabled", dynamicObject.getBoolean("checked"));
			summaryFieldIdList.add(subValueMap);
		}
		valueMap.put("MulCurrencyFields", summaryFieldIdList);
		return valueMap;
	}
	
	/**
	 * Echoes the identifiers the dialog was opened with so the parent can tell which item and
	 * property the returned value belongs to.
	 */
	private Map<String, Object> getReturnPara() {
		Map<String,Object> para = new HashMap<>(4);
		para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
		para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		para.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
		return para;
	}
	/**
	 * Hands the rebuilt setting to the parent before closing the dialog.
	 */
	@Override
	protected void returnData() {
		Map<String, Object> returnPara = getReturnPara();
		returnPara.put(VALUE, createSummaryFieldIds());
		this.getView().returnDataToParent(returnPara);
		this.getView().close();

	}
}
