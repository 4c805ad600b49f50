/*
 * Lets a designer user pick which fields (number, name, longNumber, fullName) a reference field
 * displays, and which connector joins them. afterCreateNewData splits the incoming value into a
 * comma-separated field list and a connector token. propertyChanged keeps the connector field, tip
 * panel and preview label in step with the user's edits. On OK, returnData joins the fields with
 * the chosen connector again and returns the result to the parent view. The model's displayfield
 * and connector values are the only state these steps share; comma is the internal separator
 * throughout.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DisplayPropsEdit extends AbstractFormPlugin {

	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String LONG_NUMBER = "longNumber";
	private static final String FULL_NAME = "fullName";
	private static final String CONNECTOR = "connector";
	private static final String TIP_FLEX_PANEL = "tipflexpanelap";
	private static final String TIP = "tip";
	private static final String DISPLAY_FIELD = "displayfield";
	/**
	 * Stored connector token for a single space; getDisplayField turns it back into " ".
	 */
	private static final String SPACE = "space";
	/**
	 * Stored connector token for bracket style, where "number,name" is shown as "number(name)".
	 */
	private static final String BRACKETS = "()";
	private static final String ITEM_ID = "itemId";
	private static final String META_TYPE = "metaType";
	private static final String PROPERTY_NAME = "propertyName";
	private static final String VALUE = "value";
	private static final String CONTEXT = "context";
	private static final String BTN_OK = "btnok";
	private static final String DISPLAY_PROP = "DisplayProp";
	private static final String COMMA = ",";

	private static final String BOS_FORMMETA = "bos_formmeta";
	private static final String INHERIT_PATH = "inheritpath";
	/**
	 * Compared with each entry of a form's inherit path in isBaseTreeTplOrExtBosOrg.
	 */
	private static final String BASE_TREE_TPL = "b0d31cea000001ac";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	private static final String BOS_ORG = "73f9bf0200001dac";

	@Override
	public void initialize() {
		this.addClickListeners(new String[] { BTN_OK });
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (BTN_OK.equals(key)) {
			returnData();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change in the set is read, and a cleared value leaves the view as it was.
		ChangeData changeData = e.getChangeSet()[0];
		Object newData = changeData.getNewValue();
		String field = e.getProperty().getName();
		if (newData == null) {
			return;
		}
		if (StringUtils.equals(DISPLAY_FIELD, field)) {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			Label tipLab = this.getControl(TIP);
			// A comma means more than one field is chosen, so a connector is needed; comma is the
			// default when none is set yet.
			if (StringUtils.contains(newData.toString(), COMMA)) {
				if (dataEntity.get(CONNECTOR) == null) {
					dataEntity.set(CONNECTOR, COMMA);
				}
				tipLab.setText(
						getTip(getDisplayField(newData.toString(), dataEntity.get(CONNECTOR))));
				this.getView().setVisible(true, CONNECTOR);
				this.getView().setVisible(true, TIP_FLEX_PANEL);
				this.getView().updateView();
			} else {
				// With a single field no connector applies, so it is cleared and its controls are
				// hidden.
				this.getModel().getDataEntity().set(CONNECTOR, null);
				this.getView().setVisible(false, CONNECTOR);
				this.getView().setVisible(false, TIP_FLEX_PANEL);
			}
		}
		if (StringUtils.equals(CONNECTOR, field)) {

			DynamicObject dataEntity = this.getModel().getDataEntity();
			Label tipLab = this.getControl(TIP);
			// Falls back to name when no field is chosen, the same default that returnData uses.
			String displayProp = dataEntity.get(DISPLAY_FIELD) == null ? NAME
					: dataEntity.get(DISPLAY_FIELD).toString();
			tipLab.setText(getTip(getDisplayField(displayProp, newData)));
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// The long-number and full-name options are only offered for the entity kinds that
		// isBaseTreeTplOrExtBosOrg accepts.
		if (isBaseTreeTplOrExtBosOrg()) {
			addDisplayPropertyCombo();
		}

		// 获取父界面传过来的参数
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object value = customParams.get(VALUE);
		if (value == null) {
			this.getView().setVisible(false, CONNECTOR);
			this.getView().setVisible(false, TIP_FLEX_PANEL);
			return;
		}

		String displayProp = value.toString();

		// Removing every field name leaves only the connector; for example "number(name)" leaves
		// "()" and "number-name" leaves "-".
		String connector = displayProp.replace(LONG_NUMBER, "").replace(FULL_NAME, "").replace(NUMBER, "").replace(NAME, "");

		String displayField = displayProp;
		if (!"".equals(connector)) {
			if (BRACKETS.equals(connector)) {
				// Parentheses and spaces become commas and the trailing comma is cut off, so
				// "number(name)" becomes "number,name,", then "number,name".
				displayField = displayProp.replaceAll("[( )]", COMMA).substring(0, displayProp.length() - 1);
			} else {
				displayField = displayProp.replace(connector, COMMA);
			}
			// A literal space is stored as the SPACE token.
			connector = (" ".equals(connector)) ? SPACE : connector;
		} else {
			connector = null;
		}

		DynamicObject dataEntity = this.getModel().getDataEntity();
		dataEntity.set(DISPLAY_FIELD, displayField);
		dataEntity.set(CONNECTOR, connector);
		Label tipLab = this.getControl(TIP);
		tipLab.setText(getTip(displayProp));
		if (connector == null) {
			this.getView().setVisible(false, CONNECTOR);
			this.getView().setVisible(false, TIP_FLEX_PANEL);
		}
	}

	/**
	 * Returns true when the first context entry is an assistant or org field. Otherwise it loads
	 * the form meta whose id is BaseEntityId. It then returns true if an inherit-path entry equals
	 * BASE_TREE_TPL or is contained in BOS_ORG, or if the form number is "bos_org".
	 */
	private boolean isBaseTreeTplOrExtBosOrg() {
		PropertyEditHelper helper = new PropertyEditHelper();

		List<Map<String,Object>> context = (List<Map<String, Object>>) helper.getParamValue(getView(), CONTEXT);

		// With no context there is nothing to inspect, so the extra options stay hidden.
		if (CollectionUtils.isEmpty(context)) {
			return false;
		}

		Object baseEntityId = context.get(0).get("BaseEntityId");

		Object type = context.get(0).get("_Type_");

		if ("AssistantField".equals(type)) {
			return true;
		}

		if ("OrgField".equals(type)) {
			return true;
		}

		// 单据模型下的树形单据 || 基础资料模型下的扩展过BOS_ORG的单据
		if (baseEntityId == null) {
			return false;
		}

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BOS_FORMMETA, INHERIT_PATH + COMMA + NUMBER,
				new QFilter[] { new QFilter("id", "=", baseEntityId) });

		if (dynamicObject != null) {
			String inheritPath = dynamicObject.getString(INHERIT_PATH);
			String name = dynamicObject.getString(NUMBER);

			String[] split = inheritPath.split(",");
			for (String path : split) {
				if (StringUtils.equals(BASE_TREE_TPL, path)) {
					return true;
				}
				if (StringUtils.contains(BOS_ORG, path)) {
					return true;
				}
				if (StringUtils.equals("bos_org", name)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Rebuilds the combo item list, forcing longNumber and fullName visible; every other item
	 * keeps its own visibility.
	 */
	private void addDisplayPropertyCombo() {
		ComboEdit displayField = this.getControl(DISPLAY_FIELD);
		ComboProp property = (ComboProp) displayField.getProperty();
		List<ValueMapItem> comboItems = property.getComboItems();
		List<ComboItem> items = new ArrayList<>(comboItems.size());

		for (ValueMapItem comboItem : comboItems) {
			boolean itemVisible = comboItem.isItemVisible();
			if (LONG_NUMBER.equals(comboItem.getValue()) || FULL_NAME.equals(comboItem.getValue())) {

				itemVisible = true;
			}
			items.add(new ComboItem(comboItem.getImageKey(), comboItem.getName(), comboItem.getValue(), itemVisible));
		}

		displayField.setComboItems(items);
	}

	/**
	 * Sends one map back to the parent, with the joined string under both DisplayProp and value.
	 * itemId, metaType and propertyName are passed back unchanged from the show parameters so the
	 * parent can locate the edited property.
	 */
	protected void returnData() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String displayProp = dataEntity.get(DISPLAY_FIELD) == null ? NAME
				: dataEntity.get(DISPLAY_FIELD).toString();
		Object connector = dataEntity.get(CONNECTOR);

		String displayField = getDisplayField(displayProp, connector);

		Map<String, Object> para = new HashMap<>();
		para.put(DISPLAY_PROP, displayField);
		List<Map<String, Object>> paras = new ArrayList<>();
		para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
		para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		para.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
		para.put(VALUE, displayField);
		paras.add(para);
		this.getView().returnDataToParent(paras);
		this.getView().close();

	}

	/**
	 * Comma or null connectors leave the string as it is. SPACE gives "number name", BRACKETS
	 * gives "number(name)", and any other connector replaces each comma, so "-" gives
	 * "number-name".
	 */
	private String getDisplayField(String displayProp, Object connector) {
		// 确定连接符
		if (connector != null && !COMMA.equals(connector)) {
			if (SPACE.equals(connector)) {
				connector = " ";
			} else if (BRACKETS.equals(connector)) {
				connector = "(";
				displayProp = displayProp + ")";
			}
			displayProp = displayProp.replace(COMMA, connector.toString());
		}
		return displayProp;

	}

	/**
	 * The replacement is case-sensitive, so "longNumber" and "fullName" are not matched by
	 * "number" or "name" and stay as they are in the tip.
	 */
	private String getTip(String displayField) {
		// 将原有的标识符number和name转换为提示名称
		return displayField
				.replace(NUMBER,
						ResManager.loadKDString("编码", "DisplayPropsEdit_0", BOS_DESIGNER_PLUGIN, new Object[0]))
				.replace(NAME, ResManager.loadKDString("名称", "DisplayPropsEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
	}

}
