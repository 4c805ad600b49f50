/*
 * Designer hook run when an entity tree item is turned into UI elements. For an exchange rate
 * field it first creates a fieldset panel element in the event's container. It then creates the
 * field's control inside that panel, reusing the field's Id as both the control Id and its
 * FieldId. Items of any other type return at once.
 */
package kd.bos.designer;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.CreateUIElemntByEntityItemEvent;
import kd.bos.form.control.events.CreateUIElemntListener;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 表单设计器：从实体树拖入汇率字段时，创建一个汇率组面板，把汇率字段的控件放入其中。
 * 其他字段不处理，由设计器按默认方式创建控件。
 */
public class ExchangeRateGroupCreateUIElemntListener implements CreateUIElemntListener {
	private static final String TYPE = "_Type_";
	private static final String EXCHANGE_RATE_FIELD = "ExchangeRateField";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	@Override
	public void createUIElemntByEntityItem(CreateUIElemntByEntityItemEvent e) {
		Map<String, Object> item = e.getItem();
		// A null item or any _Type_ other than ExchangeRateField leaves the designer unchanged.
		if (item == null || !EXCHANGE_RATE_FIELD.equals(item.get(TYPE))) {
			return;
		}
		FormDesigner designer = (FormDesigner) e.getSource();
		String key = (String) item.get("Key");

		Map<String, Object> group = new HashMap<>(8);
		group.put(TYPE, "FieldsetPanelAp");
		group.put("Id", DBServiceHelper.genStringId());
		// The group key is derived from the field key, e.g. "rate" becomes "rate_group"; the group
		// Id is freshly generated.
		group.put("Key", key + "_group");
		group.put("Name", String.format(ResManager.loadKDString("%s汇率组", "ExchangeRateGroupCreateUIElemntListener_0",
				BOS_DESIGNER_PLUGIN), item.get("Name")));
		// The group must be created before the field control, because the field is then created
		// with the group map as its container.
		designer.createUIElement(group, e.getContainer());

		Map<String, Object> fieldAp = new HashMap<>(8);
		fieldAp.put(TYPE, "FieldAp");
		fieldAp.put("Id", item.get("Id"));
		fieldAp.put("Key", key);
		fieldAp.put("Name", item.get("Name"));
		fieldAp.put("FieldId", item.get("Id"));
		// ParentId points at the generated group Id, matching the container passed on the next
		// line.
		fieldAp.put("ParentId", group.get("Id"));
		designer.createUIElement(fieldAp, group);
	}
}
