/*
 * Lists the edited entity's organization fields in an entry grid, one row per field, and lets the
 * user attach a relation type, a related org field and a direction to each row. Header fields and
 * fields under entries or sub-entries get a row and the main organization field is skipped. Row
 * edits are recorded as a JSON set of row indexes in the page cache under changeRows. The
 * row-level handlers, the popup callbacks and the reset link all write the grid columns, and each
 * relation value is stored twice: as display text and as a JSON twin. On OK, the recorded rows are
 * read back into one OrgRelationList property for the item plus one OrgRelation property per org
 * field, returned to the parent view, and the form closes.
 */
package kd.bos.designer.property.org;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.property.alias.OrgRelationPropertyConverter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.OrgField;

public class OrgRelationCnfListPlugin extends AbstractFormPlugin implements ClickListener, HyperLinkClickListener {

	/**
	 * Grid key passed to every row-level call on the model: creating rows, reading rows and
	 * getting the current row.
	 */
	private static final String ENTRY_NUMBER = "entryentity";

	// 字段标识
	private static final String KEY_ORG_KEY = "orgkey";

	/**
	 * Column with the label shown for the field, built in afterCreateNewData with a header, entry
	 * or sub-entry prefix.
	 */
	private static final String KEY_ORG_NAME = "orgname";
	/**
	 * Column with the item id of the field. getSelectFormValue uses it to exclude the row's own
	 * field, and getOrgFieldsAction uses it as the itemId of the returned property.
	 */
	private static final String KEY_ORG_ID = "orgid";

	// 当前业务委托类型
	private static final String KEY_RELATION_TYPE = "relationtype";
	/**
	 * The columns ending in 2 hold the JSON of the chosen map, while their plain twins hold
	 * display text. buildProperty and getOrgFieldsAction read type and org only from the JSON
	 * columns.
	 */
	private static final String KEY_RELATION_TYPE2 = "relationtype2";

	// 当前业务委托方向
	private static final String KEY_RELATION_DIRECT = "relationdirect";
	/**
	 * For direction, the plain relationdirect column is the one read back, and its value becomes
	 * the Index.
	 */
	private static final String KEY_RELATION_DIRECT2 = "relationdirect2";

	// 当前业务委托组织

	private static final String KEY_RELATION_ORG = "relationorg";
	private static final String KEY_RELATION_ORG2 = "relationorg2";
	/**
	 * Page-cache key for the JSON set of changed row indexes. It is shared by propertyChanged,
	 * getOrgRelationLists and getOrgFieldsAction.
	 */
	private static final String CHANGE_ROWS = "changeRows";
	/**
	 * Key under which the metadata and property maps carry their type discriminator.
	 */
	private static final String TYPE = "_Type_";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String ORG_RELATION = "OrgRelation";
	private static final String DIRECT = "Direct";

	@Override
	public void initialize() {
		addClickListeners("btnok", "relationtype", KEY_RELATION_ORG);
		@SuppressWarnings("rawtypes")
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		// Lets hyperLinkClick handle the reset link in each grid row.
		entryGrid.addHyperClickListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the row of the first change in the set is recorded.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String changeRows = (String) this.getPageCache().get(CHANGE_ROWS);
		Set<Integer> changeRowsSet = null;
		if (StringUtils.isNotBlank(changeRows)) {
			changeRowsSet = SerializationUtils.fromJsonString(changeRows, Set.class);
		}
		if (changeRowsSet == null) {
			changeRowsSet = new HashSet<Integer>();
		}
		// A set keeps each row once, so editing row 2 three times still records just [2].
		changeRowsSet.add(rowIndex);
		// Written back as a JSON string because the cache value is read as a String everywhere.
		this.getPageCache().put(CHANGE_ROWS, SerializationUtils.toJsonString(changeRowsSet));
	}

	@Override
	public void createNewData(BizDataEventArgs e) {
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		PropertyEditHelper helper = new PropertyEditHelper();
		// The view's item maps are turned into EntityMetadata so that each field's parent can be
		// resolved to a typed entity.
		List<Map<String, Object>> entityitems = helper.getEntityMeta(this.getView());
		EntityMetadata entityMeta = EntityMetadataUtil.getEntityMetadata(entityitems);
		// Counts the rows added so far, starting at 1 and rising only when fieldRule is called.
		int integerField = 1;
		String mainOrgKey = "";
		// If the root has no main org, or its item is not found, mainOrgKey keeps its initial
		// value.
		String mainOrgId = entityMeta.getRootEntity().getMainOrg();
		if (StringUtils.isNotBlank(mainOrgId)) {
			OrgField mainOrg = (OrgField) entityMeta.getItemById(entityMeta.getRootEntity().getMainOrg());
			if (mainOrg != null) {
				mainOrgKey = mainOrg.getKey();
			}
		}
		for (Map<String, Object> item : entityitems) {
			String parentid = (String) item.get("ParentId");
			String key = (String) item.get("Key");
			String id = (String) item.get("Id");
			// 主组织字段不参与配置
			if (StringUtils.equals(key, mainOrgKey)) {
				continue;
			}
			EntityItem<?> itemctl = entityMeta.getItemById(id);
			if (itemctl instanceof OrgField) {
				EntityItem<?> parentctl = entityMeta.getItemById(parentid);
				// A field with no resolvable parent is labelled as a header field, the same as one
				// directly under the bill.
				if (parentctl == null || parentctl instanceof BillEntity) {
					String orgDisplayName = String
							.format(ResManager.loadKDString("单头·%s",
									"OrgRelationCnfListPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]),
									item.get("Name"));
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> orgRelation = (List<Map<String, Object>>) item.get(ORG_RELATION);
					this.fieldRule(id, orgDisplayName, key, integerField, orgRelation);
					integerField++;
				} else {
					// Sub-entry is checked before entry so a sub-entry field gets its own label.
					// Parents of any other type get no row.
					if (parentctl instanceof SubEntryEntity) {
						String orgDisplayName = String.format(
								ResManager.loadKDString("子单体·%s", "OrgRelationCnfListPlugin_1", BOS_DESIGNER_PLUGIN),
								item.get("Name"));
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> orgRelation = (List<Map<String, Object>>) item.get(ORG_RELATION);
						this.fieldRule(id, orgDisplayName, key, integerField, orgRelation);
						integerField++;
					} else if (parentctl instanceof EntryEntity) {
						String orgDisplayName = String.format(
								ResManager.loadKDString("单体·%s", "OrgRelationCnfListPlugin_2", BOS_DESIGNER_PLUGIN),
								item.get("Name"));
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> orgRelation = (List<Map<String, Object>>) item.get(ORG_RELATION);
						this.fieldRule(id, orgDisplayName, key, integerField, orgRelation);
						integerField++;
					}
				}
			}
		}
	}

	/**
	 * Returns the MustInput flag of the item with the given id, falling back to EntryMustInput
	 * when MustInput is null. The first matching map with a non-blank flag wins. A match of type
	 * BasedataPropField or UserAvatarField sets null but keeps scanning, so a later match can
	 * still replace it. With no match the result is false.
	 */
	public Boolean getOrgRelation(List<Map<String, Object>> listValue, String id) {
		Boolean mustInput = false;
		for (Map<String, Object> map : listValue) {
			Object mustInputObj = map.get("MustInput") != null ? map.get("MustInput")
					: map.get("EntryMustInput");
			if (id.equals(map.get("Id"))) {
				if ("BasedataPropField".equals(map.get(TYPE)) || "UserAvatarField".equals(map.get(TYPE))) {
					mustInput = null;
					continue;
				} else {
					if (StringUtils.isNotBlank(mustInputObj)) {
						mustInput = (Boolean) mustInputObj;
						break;
					}
				}

			}
		}
		return mustInput;
	}

	public void fieldRule(String id, String name, String key, int integerField, List<Map<String, Object>> orgRelation) {
		// Adds a grid row for one org field. The three identity columns are always set, and the
		// relation columns only when saved data exists.
		int rowIndex = this.getModel().createNewEntryRow(ENTRY_NUMBER);
		this.getModel().setValue(KEY_ORG_ID, id, rowIndex);
		this.getModel().setValue(KEY_ORG_NAME, name, rowIndex);
		this.getModel().setValue(KEY_ORG_KEY, key, rowIndex);
		// 初始化已配置的组织关系数据
		if (orgRelation != null && !orgRelation.isEmpty()) {
			// Only the last saved relation is used for prefilling. Earlier entries are ignored.
			Map<String, Object> relationItem = orgRelation.get(orgRelation.size() - 1);
			// Expects the Type map to have a Name, the Direct map an Index, and the Org map a Name
			// and a Number.
			this.getModel().setValue(KEY_RELATION_TYPE, ((Map<?, ?>) relationItem.get("Type")).get("Name"),
					rowIndex);
			this.getModel().setValue(KEY_RELATION_TYPE2,
					SerializationUtils.toJsonString(relationItem.get("Type")), rowIndex);

			this.getModel().setValue(KEY_RELATION_DIRECT,
					((Map<?, ?>) relationItem.get(DIRECT)).get("Index"), rowIndex);
			this.getModel().setValue(KEY_RELATION_DIRECT2,
					SerializationUtils.toJsonString(relationItem.get(DIRECT)), rowIndex);

			// For example, Org {Name: Sales, Number: S01} displays as "Sales(S01)". The same
			// format is used in closedCallBack.
			String keyrelationorg = (String) ((Map<?, ?>) relationItem.get("Org")).get("Name") + "("
					+ ((Map<?, ?>) relationItem.get("Org")).get("Number") + ")";
			this.getModel().setValue(KEY_RELATION_ORG, keyrelationorg, rowIndex);
			this.getModel().setValue(KEY_RELATION_ORG2, SerializationUtils.toJsonString(relationItem.get("Org")),
					rowIndex);
		}
	}

	@Override
	public void click(EventObject evt) {
		Object src = evt.getSource();
		if (src instanceof Button) {
			Button btn = (Button) src;
			// Button keys are lowercased with a fixed locale so the case-insensitive match does
			// not depend on the server locale.
			switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
			case "btnok":
				this.close();
				break;
			case "btncancel":
				this.cancel();
				break;
			default:
				break;
			}
		} else if (src instanceof TextEdit) {
			// 弹出对应的选择窗口
			Control ctl = (Control) src;
			// Text-edit keys are compared exactly, without lowercasing.
			switch (ctl.getKey()) {
			case KEY_RELATION_TYPE:
				this.openSelectTypeForm();
				break;
			case KEY_RELATION_ORG:
				this.openSelectFieldForm();
				break;
			default:
				break;
			}
		}
	}

	private void openSelectTypeForm() {
		// 弹出业务委托关系类型选择窗口
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("ide_org_relation_type");
		fsp.setCaption(ResManager.loadKDString("选择业务协作类型", "OrgRelationCnfListPlugin_3", BOS_DESIGNER_PLUGIN));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// The action id must match the one tested in closedCallBack, or the chosen type is
		// dropped.
		fsp.setCloseCallBack(new CloseCallBack(this, "selectRelationType"));
		getView().showForm(fsp);
	}

	private void openSelectFieldForm() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("ide_field_single_select");
		fsp.setCaption(ResManager.loadKDString("选择组织字段", "OrgRelationCnfListPlugin_4", BOS_DESIGNER_PLUGIN));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, "selectOrgField"));
		// The popup receives only the candidate org fields, built from the current row.
		fsp.setCustomParam("value", this.getSelectFormValue());
		getView().showForm(fsp);
	}

	private List<Map<String, Object>> getSelectFormValue() {
		@SuppressWarnings("unchecked")
		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) this.getView()
				.getFormShowParameter().getCustomParam("context");
		// The first list of the context custom parameter is taken as the full field list of the
		// entity.
		List<Map<String, Object>> lstFields = context.get(0);
		List<Map<String, Object>> lstOrgFields = new ArrayList<>();
		int index = this.getModel().getEntryCurrentRowIndex(ENTRY_NUMBER);
		String currentorgid = (String) this.getModel().getValue(KEY_ORG_ID, index);
		String itemId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
		for (Map<String, Object> field : lstFields) {
			// Keeps only OrgField entries, in their original order, and excludes the field of the
			// current row so a field cannot be related to itself.
			if (field.get(TYPE).equals("OrgField") && !field.get("Id").equals(currentorgid)) {
				lstOrgFields.add(field);
			}
		}
		return lstOrgFields;
	}

	private void cancel() {
		this.getView().close();
	}

	/**
	 * Builds the property updates for the parent: first the OrgRelationList of the edited item
	 * with its converted alias, then one OrgRelation entry per org field. It returns them to the
	 * parent before closing the view.
	 */
	private void close() {
		Map<String, Object> para = new HashMap<String, Object>();
		para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
		para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
		para.put("propertyName", "OrgRelationList");
		// 返回的数据
		List<Map<String, Object>> orgRelationLists = this.getOrgRelationLists();
		para.put("value", orgRelationLists);
		para.put("alias", new OrgRelationPropertyConverter().convert(orgRelationLists));
		List<Map<String, Object>> propDatas = new ArrayList<>();
		propDatas.add(para);
		propDatas.addAll(this.getOrgFieldsAction());
		this.getView().returnDataToParent(propDatas);
		this.getView().close();
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getOrgRelationLists() {
		List<Map<String, Object>> orgRelationLists = new ArrayList<>();
		String changeRows = (String) this.getPageCache().get(CHANGE_ROWS);
		Set<Integer> changeRowsSet = null;
		if (StringUtils.isNotBlank(changeRows)) {
			changeRowsSet = SerializationUtils.fromJsonString(changeRows, Set.class);
		} else {
			// If nothing was recorded, the current row is treated as the changed row, provided the
			// grid has rows, and it is cached for getOrgFieldsAction.
			int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_NUMBER);
			if (this.getModel().getEntryRowCount(ENTRY_NUMBER) > 0 && rowIndex >= 0) {
				changeRowsSet = new HashSet<Integer>();
				changeRowsSet.add(rowIndex);
				this.getPageCache().put(CHANGE_ROWS, SerializationUtils.toJsonString(changeRowsSet));
			}
		}

		if (changeRowsSet != null) {
			for (Integer rowIndex : changeRowsSet) {
				DynamicObject obj = this.getModel().getEntryRowEntity(ENTRY_NUMBER, rowIndex);
				// An incomplete row still adds an empty map here. For example, a row with a type
				// but no org adds {}.
				Map<String, Object> orgRelationList = this.buildProperty(obj);
				orgRelationLists.add(orgRelationList);
			}
		}
		return orgRelationLists;
	}

	@SuppressWarnings({ "unchecked" })
	private List<Map<String, Object>> getOrgFieldsAction() {
		List<Map<String, Object>> orgRelationLists = new ArrayList<Map<String, Object>>();
		String changeRows = (String) this.getPageCache().get(CHANGE_ROWS);
		Set<Integer> changeRowsSet = null;
		if (StringUtils.isNotBlank(changeRows)) {
			changeRowsSet = SerializationUtils.fromJsonString(changeRows, Set.class);
		}
		if (changeRowsSet != null) {
			for (Integer rowIndex : changeRowsSet) {
				DynamicObject obj = this.getModel().getEntryRowEntity(ENTRY_NUMBER, rowIndex);

				Map<String, Object> orgRelation = new HashMap<String, Object>(10);
				Object relationtype = obj.get(KEY_RELATION_TYPE2);
				Object orgfield = obj.get(KEY_RELATION_ORG2);
				Object direct = obj.get(KEY_RELATION_DIRECT);
				orgRelation.put(TYPE, "OrgRelationItem");
				if (StringUtils.isNotBlank(relationtype)) {
					orgRelation.put("Type",
							SerializationUtils.fromJsonString((String) relationtype, Map.class));
				} else {
					continue;
				}
				if (StringUtils.isNotBlank(orgfield)) {
					orgRelation.put("Org",
							SerializationUtils.fromJsonString((String) orgfield, Map.class));
				} else {
					continue;
				}
				if (StringUtils.isNotBlank(direct)) {
					Map<String, Object> OrgRelationDirect = new HashMap();
					// The direction is stored as a string Index. toorg maps to the display text
					// for the delegated side, and any other value maps to the delegating side.
					Object oord = direct.toString();
					if (StringUtils.isNotBlank(oord)) {
						OrgRelationDirect.put("Index", oord);
						if (StringUtils.equals("toorg", oord.toString())) {
							OrgRelationDirect.put("Display",
									ResManager.loadKDString("本组织是受托方", "OrgRelationCnfListPlugin_5", BOS_DESIGNER_PLUGIN));
						} else {
							OrgRelationDirect.put("Display",
									ResManager.loadKDString("本组织是委托方", "OrgRelationCnfListPlugin_6", BOS_DESIGNER_PLUGIN));
						}
						orgRelation.put(DIRECT, OrgRelationDirect);
					}
					Map<String, Object> para = new HashMap<String, Object>();
					para.put("itemId", obj.get(KEY_ORG_ID));
					para.put("metaType",
							this.getView().getFormShowParameter().getCustomParams().get("metaType"));
					para.put("propertyName", ORG_RELATION);
					List<Map<String, Object>> orgRelations = new ArrayList<>();
					orgRelations.add(orgRelation);
					para.put("value", orgRelations);
					orgRelationLists.add(para);
				} else {
					continue;
				}
			}
		}
		return orgRelationLists;
	}

	/**
	 * Returns an OrgRelationConfig map only when type, org and direction are all non-blank, and an
	 * empty map otherwise. Unlike getOrgFieldsAction, Index keeps the raw column value.
	 */
	private Map<String, Object> buildProperty(DynamicObject propEditRow) {

		Map<String, Object> OrgRelationList = new HashMap<>();
		Object relationtype = propEditRow.get(KEY_RELATION_TYPE2);
		Object relationorg = propEditRow.get(KEY_RELATION_ORG2);
		Object relationdirect = propEditRow.get(KEY_RELATION_DIRECT);

		if (StringUtils.isNotBlank(relationtype) && StringUtils.isNotBlank(relationorg)
				&& StringUtils.isNotBlank(relationdirect)) {
			OrgRelationList.put(TYPE, "OrgRelationConfig");
			if (StringUtils.isNotBlank(relationtype)) {
				OrgRelationList.put("Type", SerializationUtils.fromJsonString((String) relationtype, Map.class));
			}
			if (StringUtils.isNotBlank(relationorg)) {
				OrgRelationList.put("Org", SerializationUtils.fromJsonString((String) relationorg, Map.class));
			}
			if (StringUtils.isNotBlank(relationdirect)) {
				Map<String, Object> OrgRelationDirect = new HashMap<String, Object>();
				if (StringUtils.isNotBlank(relationdirect)) {
					OrgRelationDirect.put("Index", relationdirect);
					if (relationdirect.equals("toorg")) {
						OrgRelationDirect.put("Display",
								ResManager.loadKDString("本组织是受托方", "OrgRelationCnfListPlugin_5", BOS_DESIGNER_PLUGIN));
					} else {
						OrgRelationDirect.put("Display",
								ResManager.loadKDString("本组织是委托方", "OrgRelationCnfListPlugin_6", BOS_DESIGNER_PLUGIN));
					}
					OrgRelationList.put(DIRECT, OrgRelationDirect);
				}
			}
		}
		return OrgRelationList;
	}

	@Override
	public void afterBindData(EventObject e) {
		@SuppressWarnings("rawtypes")
		EntryGrid Grid = (EntryGrid) getView().getControl(ENTRY_NUMBER);
		// Marks the name and key columns as fixed columns of the grid.
		Grid.setColumnProperty(KEY_ORG_NAME, "isFixed", true);
		Grid.setColumnProperty(KEY_ORG_KEY, "isFixed", true);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// Popup results go to the current row, the row whose text edit opened the popup.
		int index = this.getModel().getEntryCurrentRowIndex(ENTRY_NUMBER);
		if ("selectOrgField".equalsIgnoreCase(actionId)) {
			Object rd = evt.getReturnData();
			// A null return leaves the row unchanged.
			if (rd != null) {
				// An Integer return clears the display value and the JSON column on the current
				// row.
				if (evt.getReturnData() instanceof Integer) {
					this.getModel().setValue(KEY_RELATION_ORG, null);
					this.getModel().setValue(KEY_RELATION_ORG2, null, index);
				} else {
					// Any other return is taken as a map with Name and Number. It is stored as
					// JSON and shown as Name(Number).
					this.getModel().setValue(KEY_RELATION_ORG2, SerializationUtils.toJsonString(rd), index);
					String keyrelationorg = (String) ((Map<?, ?>) rd).get("Name") + "("
							+ ((Map<?, ?>) rd).get("Number") + ")";
					this.getModel().setValue(KEY_RELATION_ORG, keyrelationorg, index);
				}

			}
		} else if ("selectRelationType".equalsIgnoreCase(actionId)) {
			Object rd = evt.getReturnData();
			if (rd != null) {
				// The type popup follows the same convention: an Integer clears both columns, and
				// a map is stored as JSON with its Name displayed.
				if (evt.getReturnData() instanceof Integer) {
					this.getModel().setValue(KEY_RELATION_TYPE, null);
					this.getModel().setValue(KEY_RELATION_TYPE2, null, index);
				} else {
					this.getModel().setValue(KEY_RELATION_TYPE2, SerializationUtils.toJsonString(rd), index);
					this.getModel().setValue(KEY_RELATION_TYPE, ((Map<?, ?>) rd).get("Name"), index);
				}
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent paramHyperLinkClickEvent) {
		String key = paramHyperLinkClickEvent.getFieldName();
		// Only the reset link is handled. It clears all six relation columns on the clicked row,
		// not the current row.
		if (key.equals("reset")) {
			int rowIndex = paramHyperLinkClickEvent.getRowIndex();
			this.getModel().setValue(KEY_RELATION_TYPE, null, rowIndex);
			this.getModel().setValue(KEY_RELATION_TYPE2, null, rowIndex);

			this.getModel().setValue(KEY_RELATION_DIRECT, null, rowIndex);
			this.getModel().setValue(KEY_RELATION_DIRECT2, null, rowIndex);

			this.getModel().setValue(KEY_RELATION_ORG, null, rowIndex);
			this.getModel().setValue(KEY_RELATION_ORG2, null, rowIndex);
		}

	}
}
